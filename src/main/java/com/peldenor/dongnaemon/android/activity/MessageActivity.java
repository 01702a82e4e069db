/*
 * Runs a one-to-one chat screen with the user whose id arrives in the launching intent. onCreate
 * checks the logged-in user, loads the partner and the open-topic permission in the background,
 * and then binds to MessageService. The service binder sends messages, opens and closes the topic,
 * and delivers incoming packets through a registered callback that appends rows on the UI thread.
 * History is fetched a page at a time by loadMessages, which prepends each older row and uses the
 * last seen id as a cursor. onPause closes the topic, unbinds, and posts a close event carrying
 * the list position and the last message text.
 */
package com.peldenor.dongnaemon.android.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldenor.android.ui.MScrollView;
import com.peldenor.android.ui.SquareImageView;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.controller.MessageController;
import com.peldenor.dongnaemon.android.controller.ReportController;
import com.peldenor.dongnaemon.android.controller.UserController;
import com.peldenor.dongnaemon.android.event.ExitChatRoomEvent;
import com.peldenor.dongnaemon.android.event.MessageActivityCloseEvent;
import com.peldenor.dongnaemon.android.fragments.ProfileFragment;
import com.peldenor.dongnaemon.android.layout.KeyboardLinearLayout;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.dongnaemon.android.model.Report;
import com.peldenor.dongnaemon.android.model.User;
import com.peldenor.dongnaemon.android.service.IMessageService;
import com.peldenor.dongnaemon.android.service.IMessageServiceCallback;
import com.peldenor.dongnaemon.android.service.MessageService;
import com.peldenor.util.DateConverter;
import com.peldenor.util.ImageUtils;
import com.peldenor.util.Logger;
import com.peldenor.util.dialog.MDialog;
import com.peldenor.util.eventbus.MyBus;
import com.peldenor.util.volley.ErrorListener;
import com.peldenor.util.volley.SuccessListener;
import com.squareup.picasso.Picasso;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends FragmentActivity {

	private static final String TAG = "MessageActivity";

	/**
	 * Id of the conversation partner, taken from the "user_id" extra; 0 means none was given,
	 * which skips the partner load and service binding.
	 */
	private int mId = 0;
	/**
	 * List position supplied by the caller and echoed back in MessageActivityCloseEvent;
	 * confirmDelete sets it to -1.
	 */
	private int mPosition = 0;
	private User mMe = null;
	private User mUser = null;
	private int mMyId = 0;
	private String mTopicName = null;
	/**
	 * Paging cursor for loadMessages: 0 on the first request, then the id of the last element of
	 * the previous batch.
	 */
	private int mLastId = 0;
	/**
	 * Gate for bindService, set only by the background permission check; until it is true,
	 * onResume binds nothing.
	 */
	private boolean mCanOpen = false;
	private boolean mIsFirst = true;
	private TextView mTextBody = null;
	private MScrollView mScrollView;
	private Button mNewButton = null;
	private KeyboardLinearLayout mMessageLayout;
	private boolean mIsLoadingMessage = false;
	/**
	 * Running total of history rows received, used to decide whether the load-more button stays
	 * visible.
	 */
	private int mCount = 0;
	// set while older messages are prepended, so incoming messages don't show the "new" button
	private boolean mSkipBottomCheck = false;
	/**
	 * Text of the newest message shown, reported to listeners when the screen pauses.
	 */
	private String mLastMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);

		Intent i = getIntent();
		if (i != null) {
			mId = i.getIntExtra("user_id", 0);
			mPosition = i.getIntExtra("position", 0);
			mTopicName = i.getStringExtra("topic");
		}

		mMe = Auth.getUser();
		if (mMe == null) {
			failed();
		} else {
			mMyId = mMe.getId();

			// The partner load and the canOpenTopic check run off the UI thread; only a true
			// result sets the title and binds, and anything else ends in failed().
			if (mId > 0) {
				new AsyncTask<String, Integer, Boolean>() {

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
					}

					@Override
					protected Boolean doInBackground(String... params) {

						mUser = User.load(mId);
						if (mUser != null) {
							mCanOpen = MessageController.canOpenTopic(mMyId, mUser.getId());
							return mCanOpen;
						} else {
							return false;
						}
					}

					@Override
					protected void onProgressUpdate(Integer... values) {
					}

					@Override
					protected void onPostExecute(Boolean result) {
						if (result) {
							TextView tv = (TextView) findViewById(R.id.txt_message_ab_title);
							tv.setText(mUser.getNickname());
							bindService();
						} else {
							failed();
						}
					}

					@Override
					protected void onCancelled() {
						super.onCancelled();
					}
				}.execute();
			}

			// loadMessages is started before the views below are looked up; its onPostExecute runs
			// later on the main thread, after onCreate has returned and the fields are assigned.
			loadMessages();
			mScrollView = (MScrollView) findViewById(R.id.message_scroll);
			mTextBody = (TextView) findViewById(R.id.txt_message_body);
			mTextBody.setText("");

			mMessageLayout = (KeyboardLinearLayout) findViewById(R.id.message_layout);
			mMessageLayout.setOnSoftKeyboardListener(new KeyboardLinearLayout.OnSoftKeyboardListener() {

				@Override
				public void onShown() {
					if (mScrollView.isBottom()) {
						scrollToBottom();
					}
				}

				@Override
				public void onHidden() {

				}
			});

			mNewButton = (Button) findViewById(R.id.message_btn_scroll_to_bottom);
			mNewButton.setVisibility(View.GONE);

			mNewButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mNewButton.setVisibility(View.GONE);
					scrollToBottom();
				}
			});

			findViewById(R.id.message_btn_load).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					loadMessages();
				}
			});

			findViewById(R.id.btn_message_send).setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Sending needs a loaded partner and a connected binder; with no binder the
					// tap does nothing, while a blocked partner or an empty trimmed body shows an
					// alert instead.
					if (mUser != null) {
						if (mUser.isBlocked()) {
							String msg = getResources().getString(R.string.error_message_blocked_user);
							MDialog.alert(MessageActivity.this, msg);
						} else if (mBinder != null) {
							TextView text_body = (TextView) findViewById(R.id.txt_message_body);
							String message = text_body.getText().toString().trim();
							if (message.length() > 0) {
								try {
									// The text box is cleared only after the binder call returns
									// without a RemoteException, so a failed send keeps the typed
									// text.
									mBinder.sendMessage(mTopicName, mMyId, mId, message);
									text_body.setText("");
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							} else {
								String msg = getResources().getString(R.string.error_content_required);
								MDialog.alert(MessageActivity.this, msg);
							}
						}
					}
				}
			});

			findViewById(R.id.btn_message_ab_back).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});

			findViewById(R.id.btn_message_ab_action).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final User user = Auth.getUser();
					final String[] items = new String[] { getString(R.string.action_report),
							getString(R.string.action_block), getString(R.string.action_exit_topic),
							getString(R.string.action_cancel) };

					// Menu indices match the items array: 0 report, 1 block, 2 exit the topic;
					// index 3 (cancel) only reaches the dismiss call.
					if (mUser != null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(MessageActivity.this);
						builder.setItems(items, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == 0) {
									Report report = new Report();
									report.setTarget("MESSAGE");
									// The report targets the partner's id (mId) with the fixed
									// reason text below.
									report.setTargetId(mId);
									report.setUserId(user.getId());
									report.setReason("대화방 신고");
									ReportController.report(MessageActivity.this, report);
								} else if (which == 1) {
									new AsyncTask<String, Integer, Boolean>() {

										@Override
										protected void onPreExecute() {
											super.onPreExecute();
										}

										@Override
										protected Boolean doInBackground(String... params) {
											// The block request runs in the background; on success
											// mUser is flagged blocked locally, so later send taps
											// show the blocked-user alert.
											return UserController.block(mMe.getId(), mUser.getId());
										}

										@Override
										protected void onProgressUpdate(Integer... values) {
										}

										@Override
										protected void onPostExecute(Boolean result) {
											if (result) {
												String msg = getResources().getString(R.string.msg_user_blocked);
												msg = String.format(msg, mUser.getNickname());
												MDialog.alert(MessageActivity.this, msg);
												mUser.setIsBlocked(1);
											}
										}

										@Override
										protected void onCancelled() {
											super.onCancelled();
										}
									}.execute();
								} else if (which == 2) {
									confirmDelete();
								}

								dialog.dismiss();
							}
						});
						builder.show();
					}
				}
			});
		}
	}

	/**
	 * Asks for confirmation, then closes the topic on the server; on success it posts
	 * ExitChatRoomEvent and finishes, and the finish leads to onPause posting the close event with
	 * position -1. Errors from closeTopic are ignored and the screen stays open.
	 */
	private void confirmDelete() {
		MDialog.confirm(this, getString(R.string.text_confirm_exit_chat), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Logger.d("button : " + which);
				MessageController.closeTopic(mTopicName, mMyId, new SuccessListener<Boolean>() {

					@Override
					public void onResponse(Boolean obj) {
						// The row goes, so the close event must not name its old position.
						mPosition = -1;
						MyBus.post(new ExitChatRoomEvent(mTopicName));
						finish();
					}
				}, new ErrorListener() {

					public void onErrorResponse(String msg) {
					}
				});
			}

		}, null);

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only sets the reverse slide transition for returning from another screen; the result
		// itself is not read.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebinds on every resume so the topic is reopened after onPause tore it down; this is a
		// no-op until mCanOpen is true.
		bindService();
	}

	private void bindService() {
		if (mCanOpen) {
			Intent intent = new Intent(getApplicationContext(), MessageService.class);
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// When a hardware keyboard appears and the list was already at the bottom, it is scrolled
		// again so the newest row stays visible.
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			if (mScrollView != null) {
				if (mScrollView.isBottom()) {
					scrollToBottom();
				}
			}
		} else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The topic is closed and the callback unregistered before unbinding, so no packets are
		// delivered to a paused screen.
		if (mBinder != null) {
			try {
				mBinder.closeTopic(mTopicName);
				mBinder.unregisterCallback(mMessageCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		// unbindService throws when nothing is bound, for example when mCanOpen never became true,
		// so the exception is swallowed.
		try {
			unbindService(mConnection);
		} catch (Exception e) {
		}

		MyBus.post(new MessageActivityCloseEvent(mPosition, mLastMessage));
		UserController.updateHeart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; every binder call checks it
	 * for null first.
	 */
	protected IMessageService mBinder;

	/**
	 * Called on a binder thread; packets for other topics are ignored, and a body that is not
	 * valid JSON is printed and dropped.
	 */
	private IMessageServiceCallback mMessageCallback = new IMessageServiceCallback.Stub() {

		@Override
		public void onMessageReceived(String topic, String message) throws RemoteException {
			if (topic.equals(mTopicName)) {
				try {
					final JSONObject packet = new JSONObject(message);

					new Thread(new Runnable() {

						@Override
						public void run() {
							// View changes must happen on the UI thread, so the parsed packet is
							// handed over with runOnUiThread; mSkipBottomCheck is reset so a live
							// message can show the "new" button.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mSkipBottomCheck = false;
									appendMessage(packet);
								}
							});
						}
					}).start();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBinder = IMessageService.Stub.asInterface(service);
			// With no topic from the intent, the service derives one from the two user ids before
			// the topic is opened.
			if(mTopicName == null || mTopicName.trim().length() <= 0) {
				try {
					mTopicName = mBinder.getTopicName(Auth.getUser().getId(), mId);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			
			// Each binder call has its own try block, so a failure in openTopic still lets the
			// callback register.
			try {
				mBinder.openTopic(mTopicName, Auth.getUser().getId(), mId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			try {
				mBinder.registerCallback(mMessageCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			mBinder = null;
		}
	};

	private void appendMessage(JSONObject msg) {
		LinearLayout ll = (LinearLayout) findViewById(R.id.message_list);
		View row = makeMessageView(msg);
		ll.addView(row);

		try {
			// Your own message always scrolls down. Another user's message shows the "new" button
			// if you have scrolled away from both ends; otherwise it scrolls down and is marked
			// read. A packet without sender_id is still added but does not scroll.
			if (msg.getInt("sender_id") == mMe.getId()) {
				scrollToBottom();
			} else {
				if (!mScrollView.isBottom() && !mSkipBottomCheck && !mScrollView.isTop()) {
					mNewButton.setVisibility(View.VISIBLE);
				} else {
					// Marking the message read happens only on the scroll-down path, so rows
					// behind the "new" button stay unread until a later message scrolls the view.
					MessageController.setRead(msg.optString("topic"), msg.optInt("sender_id", 0), msg.optInt(
							"receiver_id", 0), msg.optString("code", ""));
					scrollToBottom();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void prependMessage(JSONObject msg) {
		LinearLayout ll = (LinearLayout) findViewById(R.id.message_list);
		// makeMessageView overwrites mLastMessage, so the current value is saved first. Example:
		// the list ends with "hi" and an older "yo" is prepended; "hi" is restored. Into an empty
		// list the first row's text is kept.
		String last = mLastMessage;
		View row = makeMessageView(msg);
		// An older row leaves the last message as it was, unless the list was empty.
		if (ll.getChildCount() > 0) {
			mLastMessage = last;
		}
		ll.addView(row, 0);
	}

	private void scrollToBottom() {
		// The scroll is deferred with post so it runs on a later UI-thread pass instead of
		// immediately after a row was added, and it reads the scroll height at that time.
		mNewButton.setVisibility(View.GONE);
		mScrollView.post(new Runnable() {

			@Override
			public void run() {
				mScrollView.scrollTo(0, mScrollView.getScrollHeight());
			}
		});
	}

	/**
	 * Builds one bubble row without attaching it (attachToRoot is false); callers add it to the
	 * list. Returns null while the partner has not been loaded.
	 */
	private View makeMessageView(JSONObject msg) {
		View row = null;

		if (mUser == null) {
			return row;
		}

		LinearLayout ll = (LinearLayout) findViewById(R.id.message_list);

		String user_icon = null;
		String user_nick = "";
		int sender_id = msg.optInt("sender_id");
		String message = msg.optString("message");
		// Set for every row built; prependMessage keeps it at the newest row.
		mLastMessage = message;
		String msg_timestamp = msg.optString("timestamp");

		// messages from today show only the time, older ones a relative date
		if (!msg_timestamp.startsWith(DateConverter.getFormat("yyyy-MM-dd"))) {
			msg_timestamp = DateConverter.timestampToRelativeString(this, msg_timestamp, true);
		} else {
			msg_timestamp = DateConverter.timestampToFormat(msg_timestamp, "HH:mm");
		}

		int profile_mode = 0;
		if (profile_mode == 0) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Rows whose sender is the logged-in user use the right-hand bubble with the user's
			// own avatar and nickname; every other row uses the left bubble with the partner's.
			if (sender_id == mMyId) {
				row = inflater.inflate(R.layout.message_bubble_right, ll, false);
				user_icon = Auth.getUser().getImgSrc();
				user_nick = Auth.getUser().getNickname();
			} else {
				row = inflater.inflate(R.layout.message_bubble_left, ll, false);
				user_icon = mUser.getImgSrc();
				user_nick = mUser.getNickname();
			}

			SquareImageView userIcon = (SquareImageView) row.findViewById(R.id.message_usericon);
			TextView body = (TextView) row.findViewById(R.id.message_body);
			TextView nickname = (TextView) row.findViewById(R.id.message_nickname);
			if (nickname != null) {
				nickname.setText(user_nick);
			}
			TextView timestamp = (TextView) row.findViewById(R.id.message_timestamp);
			if (timestamp != null) {
				timestamp.setText(msg_timestamp);
			}

			// The avatar is fetched through Picasso as a 100×100 center-cropped thumbnail, with a
			// placeholder until it loads.
			final String user_img = ImageUtils.getProfileThumbnail(user_icon);
			Picasso.with(this).load(user_img).resize(100, 100).centerCrop().placeholder(R.drawable.user_placeholder)
					.into(userIcon);

			userIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tapping an avatar opens the profile for mId, the conversation partner.
					loadProfile(mId);
				}
			});

			body.setText(message);
		}

		return row;
	}

	public String getTopic() {
		return mTopicName;
	}

	private void showMessageLoading(boolean show) {
		if (show) {
			// Showing the spinner hides the load-more button; hiding the spinner leaves the button
			// alone, because loadMessages has already set its visibility.
			findViewById(R.id.message_btn_load).setVisibility(View.GONE);
			findViewById(R.id.message_loading).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.message_loading).setVisibility(View.GONE);
		}
	}

	public void loadMessages() {
		// The flag stops a second request from starting while one is in flight, for example from
		// repeated taps on the load button.
		if (!mIsLoadingMessage) {
			mIsLoadingMessage = true;
			showMessageLoading(true);

			new AsyncTask<String, Integer, Boolean>() {
				private JSONArray msgList;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@Override
				protected Boolean doInBackground(String... params) {
					// The result is always true; a null or empty list is handled in onPostExecute
					// by adding nothing.
					msgList = MessageController.loadMessages(mMyId, mId, mLastId);
					return true;
				}

				@Override
				protected void onProgressUpdate(Integer... values) {
				}

				@Override
				protected void onPostExecute(Boolean result) {
					if (msgList != null) {
						if (msgList.length() > 0) {
							final int length = msgList.length();
							// Each element is prepended at index 0, so the first element ends up
							// lowest on screen and the batch is shown in reverse order. mLastId
							// ends as the last element's id, which is the cursor for the next
							// page.
							for (int i = 0; i < length; i++) {
								JSONObject obj = null;
								try {
									obj = (JSONObject) msgList.get(i);
									// The count is raised before the id is read, so an element
									// without an "id" is still counted but leaves the cursor
									// unchanged.
									++mCount;
									mLastId = obj.getInt("id");
								} catch (JSONException e) {
									e.printStackTrace();
								}

								if (obj != null) {
									mSkipBottomCheck = true;
									prependMessage(obj);
								}
							}

							// Only the first non-empty batch jumps to the bottom; later pages keep
							// the current scroll position.
							if (mIsFirst) {
								scrollToBottom();
								mIsFirst = false;
							}

							// Example: a first batch of 20 gives mCount 20 and shows the button; a
							// first batch of 12 hides it. Once the total reaches 1000 it stays
							// hidden. An empty batch leaves the button hidden.
							if (mCount >= 20 && mCount < 1000) {
								findViewById(R.id.message_btn_load).setVisibility(View.VISIBLE);
							} else {
								findViewById(R.id.message_btn_load).setVisibility(View.GONE);
							}
						}
					}
					mIsLoadingMessage = false;
					showMessageLoading(false);
				}

				@Override
				protected void onCancelled() {
					super.onCancelled();
					mIsLoadingMessage = false;
					showMessageLoading(false);
				}
			}.execute();
		}

	}

	/**
	 * Chooses the error to show: a logged-in user who cannot spend one heart gets the "more
	 * hearts" message, and everyone else gets the generic cannot-send message. Each alert finishes
	 * the activity when dismissed.
	 */
	private void failed() {
		mMe = Auth.getUser();
		if (mMe != null) {
			final boolean can_use = mMe.canUseHeart(1);
			if (!can_use) {
				String msg = getResources().getString(R.string.error_require_more_heart);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				};

				MDialog.alert(MessageActivity.this, msg, listener);
			} else {
				String msg = getResources().getString(R.string.error_cannot_send_message);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				};

				MDialog.alert(MessageActivity.this, msg, listener);
			}
		} else {
			String msg = getResources().getString(R.string.error_cannot_send_message);

			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			};

			MDialog.alert(MessageActivity.this, msg, listener);
		}
	}

	private void loadProfile(int id) {
		Fragment f = ProfileFragment.newInstance(id, false);
		try {
			// The back-stack name includes the user id and the current time in milliseconds, so
			// each opening gets a unique entry that Back pops.
			long time = new Date().getTime();
			getSupportFragmentManager().beginTransaction()
					.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
					.add(R.id.message_fragment_holder, f).addToBackStack("profile_from_message_" + id + "_" + time).commit();
			// Runs the commit at once instead of waiting for the next main-loop pass; any
			// exception from the transaction is only printed.
			getSupportFragmentManager().executePendingTransactions();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
