/*
 * Backs a list of follow relations held as a JSONArray of user objects, turning each into a row
 * with an avatar, a nickname and a follow/unfollow button. The owner calls update with server
 * data. When that data is null or empty, update puts in a single placeholder object, so the list
 * shows an empty-state row instead of nothing. getView binds the fields receiver_id, img_src,
 * nickname and followed. A button tap calls follow or unfollow, which run the server call on a
 * background task and, on success, redraw the button and write back a copy of the item with
 * followed flipped. One mIsLoading flag, shared by both methods, lets only one such request run at
 * a time.
 */
package com.peldenor.dongnaemon.android.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.peldenor.android.ui.SquareImageView;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.MainActivity;
import com.peldenor.dongnaemon.android.controller.UserController;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.dongnaemon.android.model.User;
import com.peldenor.util.ImageUtils;
import com.peldenor.util.dialog.MDialog;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowListAdapter extends BaseAdapter {
    private static final String TAG = "MessageListAdapter";
	private Context mContext;
	/**
	 * Row data. After update it holds at least one element: either user objects or the lone
	 * {"type":"empty"} placeholder. It stays null until update is first called, and getCount and
	 * getItem treat that as an empty list.
	 */
	private JSONArray mLobbyList;
	private int mType;
	/**
	 * Set while a follow or unfollow request is running. Both methods return at once while it is
	 * set, so a second tap on any row is ignored until the task ends.
	 */
	private boolean mIsLoading=false;

	
	public FollowListAdapter(Context context) {
		mContext = context;
	}
	
    /**
     * Keeps the array it is given, not a copy. For example, null or [] becomes [{"type":"empty"}],
     * so getCount returns 1 and that row uses the empty layout.
     */
    public void update(JSONArray list) {
    	mLobbyList = list;
		// 데이타 등록
		if ( mLobbyList == null || mLobbyList.length() == 0 ) {
			mLobbyList = new JSONArray();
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
		return mLobbyList != null ? mLobbyList.length() : 0;
    }

	/**
	 * Replaces the element at position. follow and unfollow store their updated copy here, so the
	 * next tap and the next getView read the new followed value.
	 */
	public void setItem( int position, Object obj ) {
		try {
			mLobbyList.put(position, obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}	
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
    public Object getItem(int position) {
    	Object o = null;
    	if ( mLobbyList != null ) {
    		try {
				o = mLobbyList.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
		return o;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
    public long getItemId(int position) {
		return 0;
	}

	// The placeholder and the user rows use different layouts, so the list recycles each kind apart.
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Returns 1 for the placeholder and 0 for user rows, matching the branch getView takes.
		return "empty".equalsIgnoreCase(((JSONObject) getItem(position)).optString("type")) ? 1 : 0;
	}

	@Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        
		View row = convertView;
    	final JSONObject topic = (JSONObject)getItem(position);
    	
    	try {
    		// Placeholder branch: the row needs no binding, and a recycled convertView already has
    		// the empty layout because of the view type split.
    		if ( topic.has("type") && topic.getString("type") != null && topic.getString("type").equalsIgnoreCase("empty") ) {
    			if ( row == null ) {
    				LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    				row = inflater.inflate(R.layout.follow_list_empty, parent, false);
    			}
    			
    		} else {
	            if ( row == null ) {
	                LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                row = inflater.inflate(R.layout.follow_list_item, parent, false);
	            }
	            
	            SquareImageView userIcon = (SquareImageView) row.findViewById(R.id.follow_list_item_usericon);
	            TextView userName = (TextView) row.findViewById(R.id.follow_list_item_username);
	            Button follow = (Button) row.findViewById(R.id.follow_list_item_btn_follow);
	            
	            // getInt and getString throw JSONException when a key is missing; the catch below
	            // then returns the row bound only up to that point.
	            final int userId = topic.getInt("receiver_id");
	            String img_src = topic.getString("img_src");
	            // An empty image source falls back to the bundled placeholder drawable. Both paths
	            // crop to 100x100, so recycled rows keep the same avatar size.
	            if ( img_src != null && !TextUtils.isEmpty(img_src)) {
	            	img_src = ImageUtils.getProfileThumbnail(img_src);
	                Picasso.with(parent.getContext()).load(img_src).resize(100, 100).centerCrop().placeholder(R.drawable.user_placeholder).into(userIcon);
	            } else {
	                Picasso.with(parent.getContext()).load(R.drawable.user_placeholder).resize(100, 100).centerCrop().into(userIcon);
	            }
	            
	            userName.setText(topic.getString("nickname"));
	            // followed == 1 means the current user already follows this person, so the button
	            // offers unfollow. setBounds is needed because setCompoundDrawables, unlike its
	            // WithIntrinsicBounds variant, draws nothing without bounds.
	            if ( topic.getInt("followed") == 1 ) {
					Drawable d = mContext.getResources().getDrawable(R.drawable.ic_unfollow);
					d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
	            	follow.setText(mContext.getString(R.string.action_unfollow) );
	            	follow.setCompoundDrawables(null, d, null, null);
	            	
	            } else {
					Drawable d = mContext.getResources().getDrawable(R.drawable.ic_follow);
					d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
	            	follow.setText(mContext.getString(R.string.action_follow) );
	            	follow.setCompoundDrawables(null, d, null, null);
	            	
	            }
	
	            // Listeners are set again on every bind because rows are recycled. The click
	            // rereads the item at position, so it sees a followed value written back by
	            // setItem rather than the topic captured at bind time.
	            follow.setOnClickListener(new View.OnClickListener() {
	
					@Override
	                public void onClick(View v) {
						JSONObject item = (JSONObject)getItem(position);
						try {
							if ( item.getInt("followed") == 1 ) {
								unfollow(position,v);
							} else {
								follow(position,v);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
	            		
	                }
	            });
	            
	            // 상세 정보 열기
	            row.setOnClickListener(new View.OnClickListener() {
					@Override
	                public void onClick(View v) {
						// Opening a profile needs a signed-in user and a MainActivity context;
						// otherwise a login dialog is shown.
						if ( Auth.isLogin() ) {
							((MainActivity)mContext).openProfileFragment(userId);
						} else {
							MDialog.login(mContext);
						}
	                }
	            });
	            
	            
    		}
    		
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        return row;

    }


    /**
     * Calls UserController.unfollow in the background with the signed-in user's id and the row's
     * receiver_id. A missing or non-positive receiver_id counts as failure, and no server call is
     * made.
     */
    protected void unfollow(final int position, final View v) {
    	if ( mIsLoading ) {
    		return;
    	}
    	
    	mIsLoading = true;
    	final User mMe = Auth.getUser();
    	final JSONObject follow = (JSONObject) getItem(position);
    	
    	if ( follow == null ) {
    		return;
    	}
    	
		AsyncTask<String, Integer, Boolean> task = new AsyncTask<String, Integer, Boolean>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(String... params) {
				int my_id = mMe.getId();
				int receiver_id = 0;
				
				try {
					receiver_id = follow.getInt("receiver_id");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				return receiver_id > 0 ? UserController.unfollow(my_id, receiver_id) : false;
				
			}

			@Override
			protected void onProgressUpdate(Integer... progress) {
			}

			@Override
			protected void onPostExecute(final Boolean result) {


			    // On success the tapped button v is redrawn directly. The item is replaced by a
			    // copy, made by reparsing toString, with followed set to 0. On failure only the
			    // flag is cleared.
			    if (result) {
			        try {
						String msg = mContext.getResources().getString(R.string.msg_user_unfollowed);
						msg = String.format(msg, follow.getString("nickname"));
						MDialog.alert(mContext, msg);
					} catch (JSONException e) {
						e.printStackTrace();
					}
			        
			        Button b = (Button)v;
					Drawable d = mContext.getResources().getDrawable(R.drawable.ic_follow);
					d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		            b.setText(mContext.getString(R.string.action_follow) );
		            b.setCompoundDrawables(null, d, null, null);
		            
		            JSONObject n = null;
					try {
						n = new JSONObject(follow.toString());
						n.put("followed", 0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
		            if ( n != null )
		            	setItem(position, n);
			    }
			    mIsLoading = false;
			}
			
			@Override
			protected void onCancelled() {
				super.onCancelled();
				mIsLoading = false;
			}
		};
		// From Honeycomb on, plain execute runs tasks one after another on a single thread, so the
		// thread pool executor is used to let this call run alongside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute();

	}

	/**
	 * Mirrors unfollow: calls UserController.follow, shows the followed message, and stores a copy
	 * of the item with followed set to 1.
	 */
	protected void follow(final int position, final View v) {
    	if ( mIsLoading ) {
    		return;
    	}
    	
    	mIsLoading = true;
    	final User mMe = Auth.getUser();
    	final JSONObject follow = (JSONObject) getItem(position);
    	
    	if ( follow == null ) {
    		return;
    	}
    	
		AsyncTask<String, Integer, Boolean> task = new AsyncTask<String, Integer, Boolean>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(String... params) {
				int my_id = mMe.getId();
				int receiver_id = 0;
				
				try {
					receiver_id = follow.getInt("receiver_id");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				return receiver_id > 0 ? UserController.follow(my_id, receiver_id) : false;
				
			}

			@Override
			protected void onProgressUpdate(Integer... progress) {
			}

			@Override
			protected void onPostExecute(final Boolean result) {


			    if (result) {
			        try {
						String msg = mContext.getResources().getString(R.string.msg_user_followed);
						msg = String.format(msg, follow.getString("nickname"));
						MDialog.alert(mContext, msg);
					} catch (JSONException e) {
						e.printStackTrace();
					}
			        
			        Button b = (Button)v;
					Drawable d = mContext.getResources().getDrawable(R.drawable.ic_unfollow);
					d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		            b.setText(mContext.getString(R.string.action_unfollow) );
		            b.setCompoundDrawables(null, d, null, null);
		            
		            JSONObject n = null;
					try {
						n = new JSONObject(follow.toString());
						n.put("followed", 1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
		            if ( n != null )
		            	setItem(position, n);
			    }
			    mIsLoading = false;
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				mIsLoading = false;
			}
		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute();

	}
	
	
	public void setType(int type) {
		mType = type;
	}	
}
