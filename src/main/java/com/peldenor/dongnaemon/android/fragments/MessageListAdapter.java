/*
 * Adapts a JSON array of chat topics to list rows, and handles the taps and long presses on them.
 * update() and updateEmpty() make sure the array is never empty: an empty or null array becomes a
 * single placeholder object marked with type "empty". getItemViewType and getView use that
 * placeholder to pick the empty layout instead of a topic row. Topic rows open a chat when tapped,
 * and a long press offers report, block or exit. Exiting posts an ExitChatRoomEvent after the
 * server closes the topic. Whoever handles that event then calls getItemPositionByTopic,
 * removeItem and updateEmpty, in that order, to drop the row.
 */
package com.peldenor.dongnaemon.android.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peldenor.android.ui.SquareImageView;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.MainActivity;
import com.peldenor.dongnaemon.android.controller.MessageController;
import com.peldenor.dongnaemon.android.controller.ReportController;
import com.peldenor.dongnaemon.android.controller.UserController;
import com.peldenor.dongnaemon.android.event.ExitChatRoomEvent;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.dongnaemon.android.model.Report;
import com.peldenor.dongnaemon.android.model.User;
import com.peldenor.util.DateConverter;
import com.peldenor.util.ImageUtils;
import com.peldenor.util.Logger;
import com.peldenor.util.dialog.MDialog;
import com.peldenor.util.eventbus.MyBus;
import com.peldenor.util.volley.ErrorListener;
import com.peldenor.util.volley.SuccessListener;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageListAdapter extends BaseAdapter {
	private final static String TAG = "MessageListAdapter";

	private Context mContext;
	/**
	 * Backing data shared by every method. Each element is a topic JSONObject, or the one
	 * placeholder object whose "type" is "empty".
	 */
	private JSONArray mLobbyList;

	public MessageListAdapter(Context context) {
		mContext = context;
	}
	
	public void update(JSONArray list) {
		// A null or empty list passed here is replaced at once by the placeholder, so getCount
		// returns 1 rather than 0.
		mLobbyList = list;
		
		updateEmpty();
	}
	
	/**
	 * Makes the list hold exactly one placeholder when it has no rows. It is also called after
	 * removeItem, so that deleting the last topic shows the empty row again.
	 */
	public void updateEmpty() {
		if (mLobbyList == null || mLobbyList.length() == 0) {
			mLobbyList = new JSONArray();
			
			// placeholder entry that renders the empty-list row
			JSONObject tmp = new JSONObject();
			try {
				tmp.put("type", "empty");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			mLobbyList.put(tmp);
			
		}
	}

	@Override
	public int getCount() {
		return (mLobbyList != null) ? mLobbyList.length() : 0;
	}

	@Override
	public Object getItem(int position) {
		Object item = null;
		if (mLobbyList != null) {
			try {
				item = mLobbyList.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return item;
	}
	
	public void setItem(int position, JSONObject object) {
		
		try {
			// JSONArray.put with an index replaces the element at that slot, which keeps the row
			// in the same place.
			mLobbyList.put(position, object);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	// The placeholder and the topic rows use different layouts, so the list recycles each kind apart.
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Returns 1 for the placeholder and 0 for a topic. Both values must stay below the count
		// of 2 above, so a recycled convertView always has the layout its row needs.
		return "empty".equalsIgnoreCase(((JSONObject) getItem(position)).optString("type")) ? 1 : 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		final JSONObject topic = (JSONObject) getItem(position);
		
		Logger.d(position + ", " + topic.optString("topic"));
		
		try {
			// The view type keeps recycled rows apart, so an existing row here is always a
			// placeholder view and can be reused unchanged.
			if (topic.has("type") && topic.getString("type") != null && topic.getString("type").equalsIgnoreCase("empty")) {
				if (row == null) {
					LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					row = inflater.inflate(R.layout.message_list_empty, parent, false);
				}
	
	
			}
			else {
				if (row == null) {
					LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					row = inflater.inflate(R.layout.message_list_item, parent, false);
				}
	
				SquareImageView userIcon = (SquareImageView) row.findViewById(R.id.message_usericon);
				TextView userName = (TextView) row.findViewById(R.id.message_list_username);
				TextView latestMessage = (TextView) row.findViewById(R.id.message_list_latest);
				TextView timestamp = (TextView) row.findViewById(R.id.message_list_timestamp);
				
				// Rows without "is_read" count as unread. Only the value 1 marks a row as read.
				final boolean is_read = topic.optInt("is_read", 0) == 1;
				// getString and getInt throw on a missing key. The catch at the end then returns
				// the row half bound, without click listeners.
				final String topicName = topic.getString("topic");
				final int userId = topic.getInt("user_id");
				final String userNickname = topic.getString("username");
				final int topicId = topic.getInt("id");
	
				String usericon = topic.getString("usericon");
				if (usericon != null && !TextUtils.isEmpty(usericon)) {
					String img_thumb = ImageUtils.getProfileThumbnail(usericon);
					Picasso.with(parent.getContext())
							.load(img_thumb)
							.resize(200, 200)
							.centerCrop()
							.placeholder(R.drawable.user_placeholder)
							.into(userIcon);
				}
				else {
					Picasso.with(parent.getContext())
							.load(R.drawable.user_placeholder)
							.resize(200, 200)
							.centerCrop()
							.into(userIcon);
					
				}
	
				
				userName.setText(topic.getString("username"));
				latestMessage.setText(topic.getString("lasttext"));
				timestamp.setText(topic.getString("timestamp"));
				
				// Overwrites the raw timestamp text with a relative time built from "updated_at",
				// so this value is the one shown.
				timestamp.setText(DateConverter.timestampToRelativeString(mContext, topic.optString("updated_at")));
				
				// Read rows are white and unread rows use the unread colour. Because rows are
				// recycled, both branches have to set the colour.
				if (is_read) {
					row.setBackgroundColor(Color.WHITE);
				} else {
					row.setBackgroundColor(mContext.getResources().getColor(R.color.ui_unread));
				}
	
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {	
						if (Auth.isLogin()) {
							
							((MainActivity) mContext).openMessageActivity(userId, position);
							
							try {
								// Mutates the same JSONObject that is held in mLobbyList. After
								// notifyDataSetChanged redraws, the row shows as read with a white
								// background.
								topic.putOpt("is_read", 1);
								notifyDataSetChanged();
							} catch (JSONException e) {
							}
							
						}
						else {
							// Without a login, a tap only shows the login dialog and opens no
							// chat.
							MDialog.login(mContext);
						}
					}
				});
	
				row.setLongClickable(true);
				row.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// Returns true only when the menu was actually shown. This consumes the
						// long press, so the click listener does not also fire.
						boolean result = false;
						if (Auth.isLogin()) {
							final User user = Auth.getUser();
							// The dialog's which index follows this order: 0 report, 1 block, 2
							// exit, 3 cancel. Cancel matches no branch and only dismisses.
							final String[] items = {
									mContext.getString(R.string.action_report),
									mContext.getString(R.string.action_block),
									mContext.getString(R.string.action_exit_topic),
									mContext.getString(R.string.action_cancel)
									};
							
							if (user != null) {
								AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
								
								builder.setItems(items, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
										if (which == 0) {
											// report
											Report report = new Report();
											report.setTarget("MESSAGE");
											// The report targets the topic id of this row, and is
											// filed by the logged-in user.
											report.setTargetId(topicId);
											report.setUserId(user.getId());
											report.setReason("대화방 신고");
											
											ReportController.report(mContext, report);
										}
										else if (which == 1) {
											// block
											new AsyncTask<String, Integer, Boolean>() {
												@Override
												protected void onPreExecute() {
													super.onPreExecute();
												}
												
												@Override
												protected Boolean doInBackground(String... params) {
													// UserController.block runs on a worker thread, so
													// the call may block. It is passed the logged-in
													// user's id and the chat partner's id.
													return UserController.block(user.getId(), userId);
												}
												
												@Override
												protected void onProgressUpdate(Integer... progress) {
												}
												
												@Override
												protected void onPostExecute(Boolean result) {
													// onPostExecute runs on the main thread, so it can
													// show a dialog. The nickname is formatted into the
													// string resource, which must hold a matching
													// placeholder.
													if (result) {
														String msg = mContext.getResources().getString(R.string.msg_user_blocked);
														msg = String.format(msg, userNickname);
														MDialog.alert(mContext, msg);
													}
												}
												
												@Override
												protected void onCancelled() {
													super.onCancelled();
												}
											}.execute();
										}
										else if (which == 2) {
											// exit topic
											confirmExit(mContext, user.getId(), topicName);
										}
										
										// Runs after any choice, so a report, block or exit always
										// closes the menu first.
										dialog.dismiss();
									}
								});
								builder.show();
								
								result = true;
							}
						}
						return result;
					}
				});

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		

		return row;
	}

	/**
	 * Asks for confirmation, then closes the topic on the server. Only a successful response posts
	 * ExitChatRoomEvent, so a failure leaves the list as it was.
	 */
	public void confirmExit(Context context, final int userId, final String topicName) {
		MDialog.confirm(context, context.getString(R.string.text_confirm_exit_chat), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Logger.d("button : " + which);
				MessageController.closeTopic(topicName, userId, new SuccessListener<Boolean>() {
					@Override
					public void onResponse(Boolean obj) {
						MyBus.post(new ExitChatRoomEvent(topicName));
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(String msg) {
					}
				});
				
			}
		}, null);
	}
	
	/**
	 * Scans the rows linearly and returns the index of the first whose "topic" equals the
	 * argument. It returns -1 when there is no match or when any exception is thrown.
	 */
	public int getItemPositionByTopic(String topic) {
		
		Logger.d("searching for : " + topic);
		if (mLobbyList != null) {
			
			try {
				
				int size = getCount();
				for (int i = 0; i < size; i++) {
					JSONObject item = mLobbyList.optJSONObject(i);
					// The placeholder has no "topic", so it reads as "" here.
					String item_topic = item.optString("topic", "");
					Logger.d("item : " + i + ", topic: " + item_topic);
					if (topic.equals(item_topic)) {
						Logger.d("found!");
						return i;
					}
				}
				
			}
			catch (Exception e) {
				
			}
		}
		return -1;
	}
	
	/**
	 * Rebuilds the array without the element at position, keeping the order of the rest. For
	 * example, removing position 1 from [a,b,c] gives [a,c], while -1 or any out-of-range index
	 * copies every element. The caller has to call notify itself.
	 */
	public void removeItem(int position) {

		JSONArray newArray = new JSONArray();
		
		try {
			
			for (int i = 0; i < mLobbyList.length(); i++) {
				Logger.d("i : " + i + ", position : " + position);
				if (i != position) {
					Logger.d("add item");
					newArray.put(mLobbyList.get(i));
				}
				else {
					Logger.d("skip");
				}
			}
			
			// The field is swapped only after the full copy succeeds, so an exception leaves the
			// old list in place.
			mLobbyList = newArray;
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
}
