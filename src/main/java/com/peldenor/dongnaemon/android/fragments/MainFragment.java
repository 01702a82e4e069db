/*
 * Builds the main screen as four tabs: a photo grid, a list of says, one day's plaza view and a
 * moim list. Each tab loads from the server when it is chosen, pulled to refresh or scrolled to
 * its end. Each loader keeps a lock flag so only one request per tab runs at a time. The photo and
 * say loaders also keep an at-bottom flag that stops paging once a page comes back empty. The
 * fragment stays on the event bus from onCreate to onDestroy, so login, logout, like, follow and
 * reload events patch the shown rows or trigger reloads. Badge counts are fetched on a worker
 * thread and applied through a Handler.
 */
package com.peldenor.dongnaemon.android.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.peldenor.android.ui.SquareImageView;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.MainActivity;
import com.peldenor.dongnaemon.android.activity.SayWriteActivity;
import com.peldenor.dongnaemon.android.controller.MoimController;
import com.peldenor.dongnaemon.android.controller.PlazaController;
import com.peldenor.dongnaemon.android.controller.SayController;
import com.peldenor.dongnaemon.android.controller.UserController;
import com.peldenor.dongnaemon.android.event.HeartUpdateEvent;
import com.peldenor.dongnaemon.android.event.LoginEvent;
import com.peldenor.dongnaemon.android.event.LogoutEvent;
import com.peldenor.dongnaemon.android.event.MoimCreatedEvent;
import com.peldenor.dongnaemon.android.event.PlazaItemCommentPostedEvent;
import com.peldenor.dongnaemon.android.event.PlazaItemLikeEvent;
import com.peldenor.dongnaemon.android.event.PlazaItemUnlikeEvent;
import com.peldenor.dongnaemon.android.event.ReloadPhotoListEvent;
import com.peldenor.dongnaemon.android.event.ReloadSayListEvent;
import com.peldenor.dongnaemon.android.event.SayLikedEvent;
import com.peldenor.dongnaemon.android.event.SayUnlikedEvent;
import com.peldenor.dongnaemon.android.event.UserFollowedEvent;
import com.peldenor.dongnaemon.android.event.UserUnfollowedEvent;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.dongnaemon.android.model.Plaza;
import com.peldenor.dongnaemon.android.model.Say;
import com.peldenor.dongnaemon.android.model.User;
import com.peldenor.util.DisplayUtil;
import com.peldenor.util.dialog.MDialog;
import com.peldenor.util.eventbus.MyBus;
import com.peldenor.util.volley.ResponseCallback;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends BaseFragment {
	/**
	 * Shared instance handed out by getInstance; newInstance builds a separate one that is not
	 * stored here.
	 */
	private static MainFragment mFragment = null;

	/**
	 * Key for both the starting-tab argument read in onCreate and the tab index written in
	 * onSaveInstanceState.
	 */
	private static final String ARG_CURRENT_TAB = "current_tab";

	private static final String TAG = "MainFragment";
	
	private View mView;
	
	private TabHost mTabHost;
	
	private TextView mBadgeUser, mBadgeMessage, mBadgeBell;

	/**
	 * Adapters and pull-to-refresh views are created in onCreateView and stay null until then,
	 * which is why the loaders and handlers check them before use.
	 */
	private MainGridAdapter mGridAdapter;
	private SayListAdapter mListAdapter;
	private PullToRefreshGridView mGridView;
	private PullToRefreshListView mListView;

	private PullToRefreshScrollView mPlazaView;
	private ScrollView mPlazaScrollView;

	private PullToRefreshListView mMoimView;
	private ScrollView mMoimScrollView;

	/**
	 * A lock is set while a load for that tab is in flight and cleared when it ends. A bottom flag
	 * is set once a page comes back empty or null, and it stops scroll paging until a load from
	 * the start clears it again.
	 */
	protected boolean mLockListView = false;
	protected boolean mListIsBottom = false;

	protected boolean mLockGridView = false;
	protected boolean mGridIsBottom = false;
	
	/**
	 * The plaza has a lock only; it has no paging, so it needs no bottom flag.
	 */
	protected boolean mLockPlazaView = false;
	
	private PlazaScrollViewBuilder mPlazaScrollViewBuilder;
	private MoimScrollViewBuilder mMoimScrollViewBuilder;	
	/**
	 * The plaza day shown, as yyyy-MM-dd. It starts as today in onCreateView and is replaced by
	 * the date the server returns, so pull to refresh reloads the day last shown rather than
	 * today.
	 */
	private String mPlazaDate;
	/**
	 * Cached logged-in user, refreshed from Auth in onCreateView and in onResume.
	 */
	public User mMe;
	
	/**
	 * Selected tab index, -1 until set from the arguments or by a tab change. Indices 0 to 3 are
	 * photos, says, plaza and moim, in the order the tabs are added.
	 */
	private int mCurrentTab = -1;


	public static MainFragment newInstance() {
		MainFragment fragment = new MainFragment();
		return fragment;
	}

	/**
	 * Returns the shared instance of this fragment, creating it on first use.
	 */
	public static MainFragment getInstance() {
		if (mFragment == null) {
			mFragment = new MainFragment();
		}
		return mFragment;
	}

	public MainFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The starting tab comes only from the fragment arguments; with no arguments mCurrentTab
		// stays -1 and the tab is not chosen explicitly below.
		if(getArguments() != null) {
			mCurrentTab = getArguments().getInt(ARG_CURRENT_TAB);
		}
        // Paired with the unregister in onDestroy, so the fragment hears events for its whole life
        // and not only while its view exists.
        MyBus.register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_main, container, false);
		// The badge fetch starts before the badge views are looked up below. Its result arrives
		// later through alarmCntHandler, which finds the badges in mView by id.
		this.updateAlarmCnt();
		this.mMe = Auth.getUser();
		
		// The view is inflated anew each time, so it is set up each time, also when the system
		// recreates the fragment with saved state.
		{
			mView.findViewById(R.id.btn_main_menu).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((MainActivity)getActivity()).toggleMenu();
				}
			});

			mBadgeUser = (TextView) mView.findViewById(R.id.main_badge_user);
			mBadgeMessage = (TextView) mView.findViewById(R.id.main_badge_message);
			mBadgeBell = (TextView) mView.findViewById(R.id.main_badge_alarm);
			
			mBadgeUser.setVisibility(View.GONE);
			mBadgeMessage.setVisibility(View.GONE);
			mBadgeBell.setVisibility(View.GONE);
			
			// This ButtonListener replaces the anonymous menu listener set above, because a view
			// keeps only one click listener; menu taps therefore go through the switch in
			// ButtonListener.
			mView.findViewById(R.id.btn_main_menu).setOnClickListener(new ButtonListener());
			
			mView.findViewById(R.id.btn_main_message).setOnClickListener(new ButtonListener());
			
			mView.findViewById(R.id.btn_main_user).setOnClickListener(new ButtonListener());
			mView.findViewById(R.id.btn_main_bell).setOnClickListener(new ButtonListener());
			
			mView.findViewById(R.id.btn_main_say_post).setOnClickListener(new ButtonListener());
	
			
			// With a cached user the heart label shows that user's hearts. Otherwise
			// UserController.updateHeart() is called, and the label keeps its layout text until a
			// HeartUpdateEvent sets it.
			if(Auth.isLogin()) {
				mMe = Auth.getUser();
				if (mMe != null) {
					((TextView) mView.findViewById(R.id.main_cnt_heart)).setText(" x " + mMe.getHeart() + " ");
				} else {
					UserController.updateHeart();
				}
			}
	
			mTabHost = (TabHost) mView.findViewById(R.id.tabhost);
	
			// Every tab switch reloads that tab from its start, so a tab that is opened again
			// refetches its first page instead of keeping its earlier rows.
			mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				public void onTabChanged(String tabId) {
					int i = mTabHost.getCurrentTab();
					mCurrentTab = i;
					if (i == 0) {
						loadPhotoList(0);
					} else if (i == 1) {
						loadSayList(0);
					} else if (i == 2) {
						loadPlazaList();
					} else if (i == 3) {
						loadMoimHome(0);
					}
				}
			});
	
			Locale current = getResources().getConfiguration().locale;
			current.getISO3Country();
			// setup() has to run before addTab, because a TabHost found by id must look up its tab
			// widget and content frame first.
			mTabHost.setup();
	
			View tabIndicator1 = LayoutInflater.from(mView.getContext()).inflate(
					R.layout.tab_indicator_holo, // layout file
					mTabHost.getTabWidget(), // tab widget
					false);
	
			TextView title = (TextView) tabIndicator1.findViewById(android.R.id.title);
			
			title.getLayoutParams();
			ViewManager vg = (ViewManager) title.getParent();
			vg.removeView(title);
			
			// Tab 0 hosts the photo grid. Its indicator is an icon with an empty label.
			TabHost.TabSpec spec = mTabHost.newTabSpec("tag1");
			spec.setContent(R.id.main_tab1);
			spec.setIndicator("", getResources().getDrawable(R.drawable.btn_ab_people));
			mTabHost.addTab(spec);
			
			tabIndicator1 = LayoutInflater.from(mView.getContext()).inflate(
					R.layout.tab_indicator_holo, // layout file
					mTabHost.getTabWidget(), // tab widget
					false);
	
			title = (TextView) tabIndicator1.findViewById(android.R.id.title);
			title.getLayoutParams();
			vg = (ViewManager) title.getParent();
			vg.removeView(title);
	
			spec = mTabHost.newTabSpec("tag2");
			spec.setContent(R.id.main_tab2);
			spec.setIndicator("", getResources().getDrawable(R.drawable.btn_ab_say));
			mTabHost.addTab(spec);
	
			mGridView = (PullToRefreshGridView)mView.findViewById(R.id.main_tab1_grid);
			mGridAdapter = new MainGridAdapter(getActivity());
			mGridView.setAdapter(mGridAdapter);
			
	        // Pull to refresh always restarts the grid from offset 0.
	        mGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
				public void onRefresh(PullToRefreshBase<GridView> refreshView) {
					loadPhotoList(0);
				}
	        });
			
			mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// The end check passes when the last item is in view. Example: with 30 items,
					// 12 of them visible and first visible 18, count is 18 and 18 >= 18 triggers a
					// load. A total of 0 is skipped so that an empty grid never pages.
					int count = totalItemCount - visibleItemCount;
	
					if ((firstVisibleItem >= count) && totalItemCount != 0) {
						if (!mLockGridView) {
							// The grid pages by offset: the current adapter count is the skip
							// value, so with 30 photos loaded the next call is loadPhotoList(30).
							// An empty adapter clears the bottom flag so that loading can start
							// over.
							int current_cnt = mGridAdapter.getCount();
							if(current_cnt == 0) {
								mGridIsBottom = false;
							}
	
							if (!mGridIsBottom) {
								loadPhotoList(current_cnt);
							}
						}
					}
				}
	
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}
			});
			
			mListView = (PullToRefreshListView)mView.findViewById(R.id.main_tab2_list);
			
			mListAdapter = new SayListAdapter(getActivity());
			// The adapter goes on the inner ListView that the pull-to-refresh wrapper holds, not
			// on the wrapper itself.
			mListView.getRefreshableView().setAdapter(mListAdapter);
			mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
	
	        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					loadSayList(0);
				}
	        });
			
			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					int count = totalItemCount - visibleItemCount;
	
					if ((firstVisibleItem >= count) && totalItemCount != 0) {
						if (!mLockListView) {
							
							// Says page by the id of the last say shown rather than by a count. A
							// null last item leaves last_id at -1.
							Say lastItem = (Say)mListAdapter.getItem(mListAdapter.getCount() - 1);
							int last_id = -1;
							if(lastItem != null) {
								last_id = lastItem.getId();
							}
							
							// An id of 0 or less means there is no cursor, so the bottom flag is
							// cleared and loading is allowed to restart.
							if(last_id <= 0) {
								mListIsBottom = false;
							}
	
							if (!mListIsBottom) {
								loadSayList(last_id);
							}
						}
					}
				}
	
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}
			});
			
	
			
			tabIndicator1 = LayoutInflater.from(mView.getContext()).inflate(
					R.layout.tab_indicator_holo, // layout file
					mTabHost.getTabWidget(), // tab widget
					false);
	
			title = (TextView) tabIndicator1.findViewById(android.R.id.title);
			title.getLayoutParams();
			vg = (ViewManager) title.getParent();
			vg.removeView(title);
	
			spec = mTabHost.newTabSpec("tag3");
			spec.setContent(R.id.main_tab3);
			spec.setIndicator("", getResources().getDrawable(R.drawable.btn_ab_town));
			mTabHost.addTab(spec);
	
	
			// The plaza starts on today's date in the default locale. The no-argument
			// loadPlazaList() computes today the same way.
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault());
			Calendar cal = Calendar.getInstance();
			this.mPlazaDate = dateFormat.format(cal.getTime());

			mPlazaView = (PullToRefreshScrollView) mView.findViewById(R.id.main_tab3_list);
			
			this.mPlazaScrollView = mPlazaView.getRefreshableView();
			
			this.mPlazaScrollViewBuilder = new PlazaScrollViewBuilder(getActivity());
			mPlazaView.setOverScrollMode(View.OVER_SCROLL_NEVER);
			// Refresh reloads mPlazaDate, which after the first load holds the day the server
			// returned.
			mPlazaView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
					loadPlazaList(mPlazaDate);
				}

			});
		
			tabIndicator1 = LayoutInflater.from(mView.getContext()).inflate(
					R.layout.tab_indicator_holo, // layout file
					mTabHost.getTabWidget(), // tab widget
					false);
	
			title = (TextView) tabIndicator1.findViewById(android.R.id.title);
			title.getLayoutParams();
			vg = (ViewManager) title.getParent();
			vg.removeView(title);
	
			spec = mTabHost.newTabSpec("tag4");
			spec.setContent(R.id.main_tab4);
			spec.setIndicator("", getResources().getDrawable(R.drawable.btn_ab_moim));
			mTabHost.addTab(spec);

			
			// Moim
			{
				mMoimView = (PullToRefreshListView)mView.findViewById(R.id.main_tab4_list);
				
				// The builder is given this fragment and the list view, so it can fill the moim
				// list itself.
				mMoimScrollViewBuilder = new MoimScrollViewBuilder(getActivity(), this, mMoimView);
				
				mMoimView.setOverScrollMode(View.OVER_SCROLL_NEVER);
				mMoimView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						loadMoimHome(0);
					}
				});
				
				mMoimView.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						int count = totalItemCount - visibleItemCount;
		
						if ((firstVisibleItem >= count) && totalItemCount != 0) {
							
							// The inner if is the body of the outer one. More rows are requested
							// only once more than 15 are present and no moim load is running.
							if(totalItemCount > 15)
							if (!mLockMoimView) {
								// The page number comes from the row count less 3, in pages of 15.
								// Example: 18 rows gives ceil(15/15) = 1, so page 2 is loaded; 33
								// rows gives ceil(30/15) = 2, so page 3 is loaded.
								int page = (int)Math.ceil((totalItemCount - 3) / (float)15);
								loadMoimHome(page + 1);
							}
						}
					}
		
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
					}
				});
				
			}
	
			// The moim post button opens the edit screen with 0 when logged in, and otherwise
			// shows the login dialog.
			mView.findViewById(R.id.btn_main_moim_post).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(Auth.isLogin()) {
						((MainActivity)getActivity()).openMoimEditActivity(0);
					} else {
						MDialog.login(getActivity());
					}
				}
			});
			

	
			// The starting tab is applied only on a fresh creation. Only indices 0 and 1 are
			// selected here; other values leave the TabHost default.
			if(savedInstanceState == null) {
				if(mCurrentTab == 1) {
					mTabHost.setCurrentTab(1);
				} else if(mCurrentTab == 0) {
					mTabHost.setCurrentTab(0);
				}
			}
		}

		try {
			// The moim builder gets bus events only while this view exists: it is registered here
			// and unregistered in onDestroyView. Any exception from registering is ignored.
			MyBus.register(mMoimScrollViewBuilder);
		} catch(Exception e) {

		}
		
		return mView;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each time the fragment comes back to the front, the badges are refetched and the cached
		// user is read again.
		this.updateAlarmCnt();
		this.mMe = Auth.getUser();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
	        MyBus.unregister(mMoimScrollViewBuilder);
		} catch(Exception e) {
		}
	}


	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the registration made in onCreate.
		MyBus.unregister(this);

	}



	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the selected tab under the same key that is used for the starting-tab argument.
		if((mTabHost != null) && (outState != null)) {
			outState.putInt(ARG_CURRENT_TAB, mTabHost.getCurrentTab());
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any returned Intent hides the empty-list text unless its result extra is false. A
		// missing result extra counts as true.
		if (data != null) {
			data.getBooleanExtra("reloadList", false);

			Boolean result = data.getBooleanExtra("result", true);
			if (result == true) {
				setEmpty(false);
			}
		}
	}
	
	/**
	 * Empties the photo and say adapters and removes every plaza view. The moim list is left as it
	 * is. LoginEvent calls this before it reloads.
	 */
	public void resetAllList() {
		if(mGridAdapter != null) {
			mGridAdapter.clear();
			mGridAdapter.notifyDataSetChanged();
		}
	
		if(mListAdapter != null) {
			mListAdapter.clear();
			mListAdapter.notifyDataSetChanged();
		}
		
		if(mPlazaScrollView != null) {
			mPlazaScrollView.removeAllViews();
		}
	}

	/**
	 * skip is the number of photos already loaded, and 0 means a fresh load that replaces the
	 * grid. A call made while a load runs is dropped; a pull to refresh during a load is ended by
	 * that load's onRefreshComplete.
	 */
	public void loadPhotoList(final int skip) {
		if (!this.mLockGridView) {
			this.mLockGridView = true;
			if (skip <= 0) {
				this.mGridIsBottom = false;
			}


			new AsyncTask<String, Integer, Boolean>() {
				JSONArray mLobbyList = null;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					showLoading(true);
				}
				
				@Override
				protected Boolean doInBackground(String... params) {
					// Runs on the background thread. The page is kept in a task field so that
					// onPostExecute can read it on the main thread.
					mLobbyList = UserController.updateLobby(skip);
					return true;
				}

				@Override
				protected void onProgressUpdate(Integer... progress) {
				}

				@Override
				protected void onPostExecute(Boolean result) {
					// An empty page or a null result marks the bottom. The adapter is cleared for
					// skip 0 only when the new page has rows, so a failed refresh keeps the old
					// photos.
					if (mLobbyList != null) {
						if (mLobbyList.length() > 0) {
							setEmpty(false);

							if (mGridAdapter != null) {
								if (skip == 0) {
									mGridAdapter.clear();
								}
								mGridAdapter.update(mLobbyList);
								mGridAdapter.notifyDataSetChanged();
							}
						} else {
							mGridIsBottom = true;
						}
					} else {
						mGridIsBottom = true;
					}

					// The empty text follows the adapter count after the page has been applied, so
					// it appears only when the grid holds nothing.
					if(mGridAdapter != null && mGridAdapter.getCount() <= 0) {
						setEmpty(true);
					} else {
						setEmpty(false);
					}
					
					// The success path and the cancel path both release the lock and stop the
					// spinner; if either path missed this, the grid would never load again.
					mLockGridView = false;
					showLoading(false);
					if(mGridView != null)
						mGridView.onRefreshComplete();
				}
				
				@Override
				protected void onCancelled() {
					super.onCancelled();
					
					mLockGridView = false;
					showLoading(false);
					if(mGridView != null)
						mGridView.onRefreshComplete();
					
					
				}

			}.execute();
		}
	}
	
	/**
	 * Shows or hides the one empty-list text that all tabs share.
	 */
	private void setEmpty(boolean empty) {
		if(mView != null) {
			if(empty == true) {
				mView.findViewById(R.id.main_txt_empty).setVisibility(View.VISIBLE);
			} else {
				mView.findViewById(R.id.main_txt_empty).setVisibility(View.GONE);
			}
		}
	}



	/**
	 * Set while a moim list request is pending and cleared in each of its callbacks.
	 */
	private boolean mLockMoimView;
	/**
	 * Page 0 reloads from the start and also fetches the featured list; higher pages append. On
	 * page 0 two requests run, but only the list request releases the lock. While locked, the
	 * method only ends the refresh spinner.
	 */
	public void loadMoimHome(final int page) {
		if(!mLockMoimView) {
			mLockMoimView = true;
			if(page <= 0) {
				mListIsBottom = false;
			}

			if(page == 0) {
				MoimController.loadFeaturedList(new ResponseCallback() {
					@Override
					public void onSuccess(Object data) {
						if(mMoimScrollViewBuilder != null) {
							// The response is a JSON object whose data array holds the items.
							// optJSONArray returns null when the array is absent, and that null is
							// passed on to the builder.
							JSONArray list = ((JSONObject)data).optJSONArray("data");
							mMoimScrollViewBuilder.updateFeaturedList(list);
						}
					}
	
					@Override
					public void onFail(String msg, int code) {
						// On failure the builder gets a null featured list.
						JSONArray list = null;
						mMoimScrollViewBuilder.updateFeaturedList(list);
					}
	
					@Override
					public void onError(VolleyError error) {
						JSONArray list = null;
						mMoimScrollViewBuilder.updateFeaturedList(list);
					}
				});
			}
			
			MoimController.loadList(page, new ResponseCallback() {
				@Override
				public void onSuccess(Object data) {
					if(mMoimScrollViewBuilder != null) {
						JSONArray list = ((JSONObject)data).optJSONArray("data");
						// The list is cleared only for page 0, so later pages add to the rows
						// already shown.
						if(page == 0) {
							mMoimScrollViewBuilder.clearList();
						}
						mMoimScrollViewBuilder.updateList(list);
					}

					// The lock is released on success, failure and error alike, so the next scroll
					// or refresh can load again.
					mLockMoimView = false;
					mMoimView.onRefreshComplete();
				}

				@Override
				public void onFail(String msg, int code) {
					mLockMoimView = false;
					JSONArray list = null;
					mMoimScrollViewBuilder.updateList(list);
					mMoimView.onRefreshComplete();
				}

				@Override
				public void onError(VolleyError error) {
					mLockMoimView = false;
					JSONArray list = null;
					mMoimScrollViewBuilder.updateList(list);
					mMoimView.onRefreshComplete();
				}
			});
		} else {
			mMoimView.onRefreshComplete();
		}

	}
	
	/**
	 * last_id is the id of the last say shown, and 0 means a fresh load that replaces the list.
	 * The same lock and bottom-flag rules as the photo loader apply.
	 */
	public void loadSayList(final int last_id) {
		if (!mLockListView) {
			mLockListView = true;
			
			if(last_id <= 0) {
				mListIsBottom = false;
			}
			
			new AsyncTask<String, Integer, Boolean>() {
				JSONArray mLobbyList = null;

				@Override
				protected void onPreExecute() {
					showLoading(true);
					super.onPreExecute();
				}
				
				@Override
				protected Boolean doInBackground(String... params) {
					mLobbyList = SayController.updateLobby(last_id);
					
					return true;
				}

				@Override
				protected void onProgressUpdate(Integer... progress) {
				}

				@Override
				protected void onPostExecute(Boolean result) {
					// A non-empty page hides the empty text. An empty page only marks the bottom
					// and leaves the empty text as it is. A null result marks the bottom and shows
					// the empty text if the list holds nothing.
					if (mLobbyList != null) {
						if (mLobbyList.length() > 0) {
							setEmpty(false);
							if (mListAdapter != null) {
								if(last_id == 0) {
									mListAdapter.clear();
								}
									
								mListAdapter.update(mLobbyList);
								mListAdapter.notifyDataSetChanged();
							}
						} else {
							mListIsBottom = true;
						}
					} else {
						mListIsBottom = true;
						if(mListAdapter != null && mListAdapter.getCount() <= 0) {
							setEmpty(true);
						} else {
							setEmpty(false);
						}
					}
					
					mLockListView = false;
					showLoading(false);
					if(mListView != null)
						mListView.onRefreshComplete();
				}
				
				@Override
				protected void onCancelled() {
					
					mLockListView = false;
					showLoading(false);
					if(mListView != null)
						mListView.onRefreshComplete();
					super.onCancelled();
				}
			}.execute();
		}
	}


	/**
	 * Loads today's plaza, with the date formatted as yyyy-MM-dd in the default locale.
	 */
	public void loadPlazaList() {
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault());
		Calendar cal = Calendar.getInstance();
		String date = dateFormat.format(cal.getTime());
		this.loadPlazaList(date);
	}


	/**
	 * date is a yyyy-MM-dd day. User id 0 is sent when nobody is logged in.
	 */
	public void loadPlazaList(String date) {
		if(!this.mLockPlazaView) {
			this.mLockPlazaView = true;
			
			int user_id = 0;
			User me = Auth.getUser();
			if(me != null) {
				user_id = me.getId();
			}

			PlazaController.loadLobby(user_id, date, new ResponseCallback() {
				@Override
				public void onSuccess(Object data) {
					JSONObject list = (JSONObject) data;
					if (list != null) {
						if (list.length() > 0) {
							setEmpty(false);
							// Plaza.setup parses the response object. Its date replaces
							// mPlazaDate, so a later refresh asks for the day the server answered
							// with.
							Plaza p = Plaza.setup(list);
							
							mPlazaDate = p.getDate();
							if (mPlazaScrollView != null) {
								mPlazaScrollViewBuilder.update(MainFragment.this, p, mPlazaScrollView);
							}
						} else {
							setEmpty(true);
						}
					} else {
						setEmpty(true);
					}

					mLockPlazaView = false;
					showLoading(false);
					if(mPlazaView != null) {
						mPlazaView.onRefreshComplete();						
						// The scroll to the top is posted so that it runs after the builder's new
						// views are laid out; run at once, it would act on the old content.
						mPlazaScrollView.post(new Runnable() { 
					        public void run() { 
					        	mPlazaScrollView.fullScroll(ScrollView.FOCUS_UP); 
					        } 
					    });
					}
				}

				@Override
				public void onFail(String msg, int code) {
					mLockPlazaView = false;
					showLoading(false);
					if(mPlazaView != null) {
						mPlazaView.onRefreshComplete();						
					}
				}

				@Override
				public void onError(VolleyError error) {
					mLockPlazaView = false;
					showLoading(false);
					if(mPlazaView != null) {
						mPlazaView.onRefreshComplete();
					}
				}
			});

			
		}
	}


	@Override
	public void update() {
		if(mTabHost != null) {
			int current_tab = mTabHost.getCurrentTab();
			if(current_tab == 0) {
				loadPhotoList(0);
			} else if (current_tab == 1) {
				loadSayList(0);
			} else {
				loadPlazaList();
			}
		}

		if(Auth.isLogin()) {
			if(mView != null) {
			}

		} else {
			if(mView != null) {
			}
		}		
	}
	
	/**
	 * Sends each header button to its action by view id. The actions need a login, and a
	 * logged-out tap shows the login dialog.
	 */
	public class ButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch(id) {
			case R.id.btn_main_menu:
				((MainActivity)getActivity()).toggleMenu();
				break;

			case R.id.btn_main_message:
				// The badge is cleared locally, and the server's count is cleared on a separate
				// thread so the screen can open without waiting.
				if(Auth.isLogin()) {
					// The badge is cleared locally before the screen opens, without waiting for
					// fresh counts, and the server's count is cleared off the main thread.
					updateAlarmMessageCnt(0);
					new Thread(new Runnable() {
						@Override
						public void run() {
							UserController.clearMessageCnt();
						}
					}).start();
					((MainActivity)getActivity()).openNavMessageFragment();
				} else {
					MDialog.login(mView.getContext());
				}
				break;

			case R.id.btn_main_bell:
				// Same order as the message button: clear the badge, clear the server count off
				// the main thread, then open the screen.
				if(Auth.isLogin()) {
					updateAlarmBellCnt(0);
					new Thread(new Runnable() {
						@Override
						public void run() {
							UserController.clearAlarmCnt();
						}
					}).start();
					((MainActivity)getActivity()).openNavAlarmFragment();
				} else {
					MDialog.login(mView.getContext());
				}
				break;

			case R.id.btn_main_user:
				// Besides a login, this button needs a cached user; without one it also shows the
				// login dialog.
				if(Auth.isLogin()) {
					User u = Auth.getUser();
					if(u != null) {
						updateAlarmUserCnt(0);
						new Thread(new Runnable() {
							@Override
							public void run() {
								UserController.clearUserCnt();
							}
						}).start();
						((MainActivity)getActivity()).openNavUserFragment();
					} else {
						MDialog.login(mView.getContext());
					}
				} else {
					MDialog.login(mView.getContext());
				}
				break;
				
			case R.id.btn_main_say_post:
				if(Auth.isLogin()) {
					// mLockCheckHeart stops repeated taps from sending more heart checks while one
					// is pending. Each callback clears it again.
					if(!mLockCheckHeart) {
						mLockCheckHeart = true;
						UserController.updateHeart(new ResponseCallback() {
							@Override
							public void onSuccess(Object data) {
								// Posting needs at least one heart, from cnt_heart with a missing
								// key counted as 0, and a profile image. With hearts but no image,
								// a confirm dialog offers the profile edit screen instead.
								int cnt_heart = ((JSONObject)data).optInt("cnt_heart", 0);

								if(cnt_heart >= 1) {
									User user = Auth.getUser();
									String img_src = null;
									
									if(user != null) {
										img_src = user.getImgSrc();
									}
									
									if(img_src != null && !TextUtils.isEmpty(img_src)) {
										Intent intent = new Intent(getActivity(), SayWriteActivity.class);
										// Request code 100 brings the write screen's result back
										// through onActivityResult.
										startActivityForResult(intent, 100);
									} else {
										String msg = getString(R.string.msg_confirm_profile_portrait);
										MDialog.confirm(getActivity(), msg, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												((MainActivity)getActivity()).openMyProfileEditFragment();
											}
										}, null);	      
									}
								} else {
									String msg = getString(R.string.error_require_more_heart);
									MDialog.alert(getActivity(), msg);
								}
								mLockCheckHeart = false;
							}

							@Override
							public void onFail(String msg, int code) {
								mLockCheckHeart = false;
							}

							@Override
							public void onError(VolleyError error) {
								mLockCheckHeart = false;
							}
						});	
					}
				} else {
					MDialog.login(mView.getContext());
				}
				break;

			default:
				if(Auth.isLogin()) {
				} else {
					MDialog.login(mView.getContext());
				}
				break;
			}
		}
	}

	/**
	 * The label reads " x N ", for example " x 3 " for three hearts.
	 */
	public void onEventMainThread(HeartUpdateEvent e) {
		if(mView != null) {
			((TextView) mView.findViewById(R.id.main_cnt_heart)).setText(" x " + e.getHeartCount() + " ");
		}
	}
	
	/**
	 * After login the lists are emptied first, then the photo, say and plaza lists are reloaded
	 * from their start. The moim list is not reloaded here.
	 */
	public void onEventMainThread(LoginEvent e) {
		if (mView != null) {
			((TextView) mView.findViewById(R.id.main_cnt_heart)).setText(" x " + Auth.getUser().getHeart() + " ");
			resetAllList();
			loadSayList(0);
			loadPhotoList(0);
			loadPlazaList();
		}
	}
	
	/**
	 * Logout reloads without emptying first; the loads from offset 0 replace the adapters' rows
	 * once their pages arrive.
	 */
	public void onEventMainThread(LogoutEvent e) {
		if(mView != null) {
			loadSayList(0);
			loadPhotoList(0);
			loadPlazaList();
		}
	}
	
	public void onEventMainThread(ReloadSayListEvent e) {
		if(mView != null) {
			loadSayList(0);
		}
	}


	public void onEventMainThread(ReloadPhotoListEvent e) {
		if(mView != null) {
			loadPhotoList(0);
		}
	}

	/**
	 * Plaza like, unlike and comment events are passed on to the builder, which updates the plaza
	 * views.
	 */
	public void onEventMainThread(PlazaItemLikeEvent e) {
		if(mPlazaScrollViewBuilder != null) {
			mPlazaScrollViewBuilder.onEventMainThread(e);
		}
	}

	public void onEventMainThread(PlazaItemUnlikeEvent e) {
		if(mPlazaScrollViewBuilder != null) {
			mPlazaScrollViewBuilder.onEventMainThread(e);
		}
	}

	public void onEventMainThread(PlazaItemCommentPostedEvent e) {
		if(mPlazaScrollViewBuilder != null) {
			mPlazaScrollViewBuilder.onEventMainThread(e);
		}
	}

	/**
	 * A new moim reloads the moim list from page 0, together with the featured list.
	 */
	public void onEventMainThread(MoimCreatedEvent e) {
		if(mMoimScrollViewBuilder != null) {
			loadMoimHome(0);
		}
	}

	/**
	 * Only hides the loading indicator of the tab in view at call time; passing true changes
	 * nothing.
	 */
	public void showLoading(boolean show) {
		if(mTabHost != null) {
			int current_tab = mTabHost.getCurrentTab();
			if(current_tab == 0) {
				if(!show)
					mView.findViewById(R.id.main_loading_tab1).setVisibility(View.GONE);
			} else if(current_tab == 1) {
				if(!show)
					mView.findViewById(R.id.main_loading_tab2).setVisibility(View.GONE);
			} else if(current_tab == 2) {
				if(!show)
					mView.findViewById(R.id.main_loading_tab3).setVisibility(View.GONE);
			} else {
				if(!show)
					mView.findViewById(R.id.main_loading_tab4).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reloads the tab in view, with the same mapping as update(): tab 0 photos, tab 1 says and any
	 * other tab the plaza.
	 */
	public void reloadList() {
		int current_tab = mTabHost.getCurrentTab();
		if(current_tab == 0) {
			loadPhotoList(0);
		} else if (current_tab == 1) {
			loadSayList(0);
		} else {
			loadPlazaList();
		}
		
	}

	public boolean mLockCheckHeart;

	/**
	 * Blocks overlapping badge fetches. Only alarmCntHandler clears it, once the counts have been
	 * applied.
	 */
	private boolean isUpdatingAlarmCnt = false;

	public void updateAlarmCnt() {
		if(!this.isUpdatingAlarmCnt) {
			isUpdatingAlarmCnt = true;

			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					// getAlarmCnt runs on this worker thread. Its Bundle is passed to
					// alarmCntHandler so that the badge views are changed on the handler's thread.
					Bundle b = UserController.getAlarmCnt();
					Message m = new Message();
					m.setData(b);
					alarmCntHandler.sendMessage(m);
				}
			});
			t.start();
		} 
	}

	/**
	 * Built with no Looper argument, so it delivers on the thread that created the fragment's
	 * fields.
	 */
	private Handler alarmCntHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			// A missing count defaults to 0, which hides that badge.
			int cnt_user = b.getInt("cnt_user", 0);
			int cnt_msg = b.getInt("cnt_msg", 0);
			int cnt_alarm = b.getInt("cnt_alarm", 0);

			MainFragment.this.updateAlarmUserCnt(cnt_user);
			MainFragment.this.updateAlarmMessageCnt(cnt_msg);
			MainFragment.this.updateAlarmBellCnt(cnt_alarm);
			
			isUpdatingAlarmCnt = false;
		}
	};

	/**
	 * The badge shows the count and is hidden for 0 or less. The message and bell badges below
	 * follow the same rule.
	 */
	public void updateAlarmUserCnt(int cnt) {
		if(mView != null) {
			TextView cntUser = (TextView)mView.findViewById(R.id.main_badge_user);
			cntUser.setText(""+cnt);
			if(cnt > 0) {
				cntUser.setVisibility(View.VISIBLE);
			} else {
				cntUser.setVisibility(View.GONE);
			}
		}
	}

	public void updateAlarmMessageCnt(int cnt) {
		if(mView != null) {
			TextView cntMessage = (TextView)mView.findViewById(R.id.main_badge_message);
			cntMessage.setText(""+cnt);
			if(cnt > 0) {
				cntMessage.setVisibility(View.VISIBLE);
			} else {
				cntMessage.setVisibility(View.GONE);
			}
		}
	}

	public void updateAlarmBellCnt(int cnt) {
		if(mView != null) {
			TextView cntAlarm = (TextView)mView.findViewById(R.id.main_badge_alarm);
			cntAlarm.setText(""+cnt);
			if(cnt > 0) {
				cntAlarm.setVisibility(View.VISIBLE);
			} else {
				cntAlarm.setVisibility(View.GONE);
			}
		}

	}
	
	public void onEventMainThread(SayLikedEvent e) {
		if(mView == null) return;
		// getItemPosition maps a say id to its adapter position; a negative result means that say
		// is not in the list.
		int position = mListAdapter.getItemPosition(e.getSayId());
		
		if(position >= 0) {
			Say say = (Say)mListAdapter.getItem(position);
			
			if(say != null) {
				say.setCntLike(e.getCntLike());
				say.setLiked(true);
				mListAdapter.setItem(position, say);
				
				ListView l = mListView.getRefreshableView();
				int first=l.getFirstVisiblePosition();
				// The child index is the adapter position minus the first visible position plus 1,
				// because the ListView has one header row before the adapter's items. Example:
				// position 10 with first visible 8 gives child 3. A row that is off screen gives
				// null and later draws from the updated Say.
				View row = l.getChildAt(position - first + 1);
				if(row != null) {
					TextView cntLike = (TextView)row.findViewById(R.id.say_list_item_like_cnt);
					cntLike.setText(""+e.getCntLike());
					
					TextView btnLikeText = (TextView) row.findViewById(R.id.say_list_btn_like_text);
					btnLikeText.setText(getString(R.string.action_unlike));
				}
			}
		}
	}
	
	/**
	 * Mirror of the like handler: it sets the new count, clears the liked flag and switches the
	 * button text back to like.
	 */
	public void onEventMainThread(SayUnlikedEvent e) {
		if(mView == null) return;
		int position = mListAdapter.getItemPosition(e.getSayId());
		
		if(position >= 0) {
			Say say = (Say)mListAdapter.getItem(position);
			
			if(say != null) {
				say.setCntLike(e.getCntLike());
				say.setLiked(false);
				mListAdapter.setItem(position, say);
				
				ListView l = mListView.getRefreshableView();
				int first=l.getFirstVisiblePosition();
				View row = l.getChildAt(position - first + 1);
				if(row != null) {
					
					TextView cntLike = (TextView)row.findViewById(R.id.say_list_item_like_cnt);
					cntLike.setText(""+e.getCntLike());
					
					TextView btnLikeText = (TextView) row.findViewById(R.id.say_list_btn_like_text);
					btnLikeText.setText(getString(R.string.action_like));
				}
			}
		}
	}
	
	public void onEventMainThread(UserFollowedEvent e) {
		if(mView == null) return;
		// Only a follow that makes the user a friend changes rows; any other follow is ignored.
		if(e.isFriend() == true) {
			ArrayList<Integer> list = mListAdapter.getItemsByUser(e.getUserId());
			int count = list.size();
			for(int i=0; i<count; i++) {
				int position = list.get(i);
				Say say = (Say)mListAdapter.getItem(position);
				say.setFriend(true);
				say.setFollowing(true);
				
				// Auction says get the flags on their Say object but no row or adapter update.
				if(say.isAuction() == false) {
					mListAdapter.setItem(position, say);
	
					ListView l = mListView.getRefreshableView();
					int first=l.getFirstVisiblePosition();
					View row = l.getChildAt(position - first + 1);
	
					if(row != null) {
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)row.findViewById(R.id.say_list_btn_group).getLayoutParams();
						LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams)row.findViewById(R.id.say_list_separator).getLayoutParams();
						// Friend rows get the friend border and 5 dp margins around the button
						// group and separator. Unfollow restores the plain border and zero
						// margins.
						int margin = (int) DisplayUtil.DpToPixel(5f);
						
						row.findViewById(R.id.say_list_item_border).setBackgroundResource(R.drawable.say_border_friend);
						lp.setMargins(margin, 0, margin, margin);
						lp2.setMargins(margin, 0, margin, 0);
	
						row.findViewById(R.id.say_list_btn_group).setLayoutParams(lp);
						row.findViewById(R.id.say_list_separator).setLayoutParams(lp2);
					}
				}
			}
			
			// Grid cells have no header row, so the child index is the position minus the first
			// visible one. Example: position 7 with first visible 4 gives child 3.
			int profilePosition = mGridAdapter.getItemPosition(e.getUserId());
			if(profilePosition < 0) return;
			JSONObject obj = (JSONObject)mGridAdapter.getItem(profilePosition);
			try {
				// The flags are stored as the ints 1 and 0 in the row's JSON, and any
				// JSONException is ignored.
				obj.put("is_friend", 1);
				obj.put("is_following", 1);
			} catch (JSONException e1) {
			}
			
			mGridAdapter.setItem(profilePosition, obj);

			GridView g = mGridView.getRefreshableView();
			int first=g.getFirstVisiblePosition();
			View cell = g.getChildAt(profilePosition - first);
			if(cell != null) {
				SquareImageView imageView = (SquareImageView)cell.findViewById(R.id.grid_item_image);
				// The image view's friend flag is set and the view is invalidated so that it
				// redraws with the new state.
				imageView.isFriend = true;
				imageView.invalidate();
			}
			
		}
	}
	
	public void onEventMainThread(UserUnfollowedEvent e) {
		if(mView == null) return;
		// Unlike the follow handler, this runs for any unfollow, whether or not the user was a
		// friend.
		ArrayList<Integer> list = mListAdapter.getItemsByUser(e.getUserId());
		int count = list.size();
		for(int i=0; i<count; i++) {
			int position = list.get(i);
			Say say = (Say)mListAdapter.getItem(position);
			say.setFriend(false);
			say.setFollowing(false);
			if(say.isAuction() == false) {
				mListAdapter.setItem(position, say);

				ListView l = mListView.getRefreshableView();
				int first=l.getFirstVisiblePosition();
				View row = l.getChildAt(position - first + 1);

				if(row != null) {
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)row.findViewById(R.id.say_list_btn_group).getLayoutParams();
					LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams)row.findViewById(R.id.say_list_separator).getLayoutParams();
					
					row.findViewById(R.id.say_list_item_border).setBackgroundResource(R.drawable.say_border);
					lp.setMargins(0, 0, 0, 0);
					lp2.setMargins(0, 0, 0, 0);

					row.findViewById(R.id.say_list_btn_group).setLayoutParams(lp);
					row.findViewById(R.id.say_list_separator).setLayoutParams(lp2);
				}
			}
		}
		
		int profilePosition = mGridAdapter.getItemPosition(e.getUserId());
		if(profilePosition < 0) return;
		JSONObject obj = (JSONObject)mGridAdapter.getItem(profilePosition);
		try {
			obj.put("is_friend", 0);
			obj.put("is_following", 0);
		} catch (JSONException e1) {
		}
		mGridAdapter.setItem(profilePosition, obj);


		GridView g = mGridView.getRefreshableView();
		int first=g.getFirstVisiblePosition();
		View cell = g.getChildAt(profilePosition - first);
		if(cell != null) {
			SquareImageView imageView = (SquareImageView)cell.findViewById(R.id.grid_item_image);
			imageView.isFriend = false;
			imageView.invalidate();
		}
	}



}
