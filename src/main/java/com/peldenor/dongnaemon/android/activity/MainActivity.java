/*
 * Hosts the app's main screen: a sliding side menu plus a single main frame where screens are
 * stacked as fragments on the back stack. On creation it records the device id, starts the message
 * service, runs auto-login in the background and places the main and menu fragments. The open*
 * methods build a fragment or an intent, and fragments go through openFragment, openFragmentByMenu
 * or openNavFragment, which all keep the shared field mContent pointing at the newest screen. Push
 * intents and bus events are routed through handleIntent to handlers that either navigate to a
 * screen or refresh counters and lists. Back presses pop stacked screens, guard unsaved profile
 * edits, and exit only on a second press within two seconds.
 */
package com.peldenor.dongnaemon.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.peldenor.dongnaemon.android.Global;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.controller.AuthController;
import com.peldenor.dongnaemon.android.event.FirstLoginEvent;
import com.peldenor.dongnaemon.android.event.GCMMessageReceivedEvent;
import com.peldenor.dongnaemon.android.fragments.AccountLeaveFragment;
import com.peldenor.dongnaemon.android.fragments.AccountSettingFragment;
import com.peldenor.dongnaemon.android.fragments.BaseFragment;
import com.peldenor.dongnaemon.android.fragments.BlockListFragment;
import com.peldenor.dongnaemon.android.fragments.ChangePasswordFragment;
import com.peldenor.dongnaemon.android.fragments.FollowListFragment;
import com.peldenor.dongnaemon.android.fragments.InfoFragment;
import com.peldenor.dongnaemon.android.fragments.ItemDetailFragment;
import com.peldenor.dongnaemon.android.fragments.ItemStoreFragment;
import com.peldenor.dongnaemon.android.fragments.MainFragment;
import com.peldenor.dongnaemon.android.fragments.MenuFragment;
import com.peldenor.dongnaemon.android.fragments.MessageListFragment;
import com.peldenor.dongnaemon.android.fragments.MoimAttendeeListFragment;
import com.peldenor.dongnaemon.android.fragments.MoimDetailFragment;
import com.peldenor.dongnaemon.android.fragments.MoimStoreDetailFragment;
import com.peldenor.dongnaemon.android.fragments.MoimStoreListFragment;
import com.peldenor.dongnaemon.android.fragments.MyProfileEditFragment;
import com.peldenor.dongnaemon.android.fragments.MyProfileFragment;
import com.peldenor.dongnaemon.android.fragments.NavAlarmFragment;
import com.peldenor.dongnaemon.android.fragments.NavMessageFragment;
import com.peldenor.dongnaemon.android.fragments.NavUserFragment;
import com.peldenor.dongnaemon.android.fragments.PlazaDetailFragment;
import com.peldenor.dongnaemon.android.fragments.PlazaLikeListFragment;
import com.peldenor.dongnaemon.android.fragments.ProfileFragment;
import com.peldenor.dongnaemon.android.fragments.SayDetailFragment;
import com.peldenor.dongnaemon.android.fragments.SayLikeListFragment;
import com.peldenor.dongnaemon.android.fragments.SayListFragment;
import com.peldenor.dongnaemon.android.model.Alarm;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.dongnaemon.android.model.Plaza;
import com.peldenor.dongnaemon.android.model.User;
import com.peldenor.dongnaemon.android.service.MessageService;
import com.peldenor.util.FragmentUtils;
import com.peldenor.util.dialog.MDialog;
import com.peldenor.util.eventbus.MyBus;
import com.peldenor.util.geo.LocationFinder;
import com.peldenor.util.iab.IabHelper;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseSlidingFragmentActivity {
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Window in milliseconds within which a second back press on an empty back stack exits the
     * activity.
     */
    private static final long FINSH_INTERVAL_TIME = 2000;

    /**
     * The fragment treated as the visible screen; set by every open method and re-derived from the
     * back stack by the listener below.
     */
    private Fragment mContent;
    /**
     * Re-reads the top back-stack entry after each push or pop, so mContent stays in step when the
     * user navigates back.
     */
    private final FragmentManager.OnBackStackChangedListener backStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            mContent = getCurrentFragment();
        }
    };

    /**
     * Home fragment, always kept when closeAllFragments clears the frame; handleNotification and
     * handleAlarm update its alarm count.
     */
    private MainFragment mMain;
    private MenuFragment mMenu;
    private MessageListFragment mMessage;

    /**
     * Time of the last back press that showed the exit toast; 0 means none yet.
     */
    private long mBackPressedTime = 0;
    private IabHelper mHelper;
    /**
     * Cached signed-in user, filled after auto-login and refreshed in openProfileFragment.
     */
    private User mMe;

    public MainActivity() {
        super(R.string.changing_fragments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Obtains the in-app billing helper through its static factory, passing this activity and
        // a key string.
        mHelper = IabHelper.getInstance(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");

        // The secure Android id is stored globally as this device's client id, together with this
        // activity as the global context.
        String clientId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Global.setContext(this);
        Global.setClientId(clientId);

        // Starts the background message service from the application context, so it is not tied to
        // this activity.
        Intent intent = new Intent(getApplicationContext(), MessageService.class);
        startService(intent);

        // Registered before any fragment transaction so the first pushes already update mContent.
        getSupportFragmentManager().addOnBackStackChangedListener(backStackChangedListener);

        // Looks up a fragment stored under the key "mContent" when restoring; if none is found,
        // the main fragment is shown instead.
        if (savedInstanceState != null)
            mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
        if (mMain == null)
            mMain = MainFragment.newInstance();
        if (mContent == null)
            mContent = mMain;
        if (mMenu == null)
            mMenu = new MenuFragment();

        // Registers with the app event bus for the onEventMainThread handlers at the end;
        // onDestroy unregisters.
        MyBus.register(this);

        // Auto-login runs off the UI thread; its result is always true, and onPostExecute then
        // reads the logged-in user on the UI thread.
        new AsyncTask<String, Integer, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(String... params) {
                AuthController.autologin();

                return true;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
            }

            @Override
            protected void onPostExecute(Boolean result) {
                mMe = Auth.getUser();
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
            }
        }.execute();

        // 현재 위치 정보
        LocationFinder.update(this, false, true);

        // Puts mContent into the main frame under the tag "main"; this base fragment is not on the
        // back stack, so back pops never remove it.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_frame, mContent, "main")
                .commit();

        // 메뉴 설정
        setBehindContentView(R.layout.menu_frame);
        // The menu fragment goes into the behind view set just above, so setBehindContentView must
        // run first.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.menu_frame, mMenu, "menu")
                .commit();

        // 액션영역 터치모드 설정
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

        // hide the loading overlay after one second
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on a background thread, so the view change is posted back to the
                // UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View loading = findViewById(R.id.main_loading);
                        loading.setVisibility(View.GONE);
                    }
                });
            }
        };

        // Hides the loading overlay one second (1000 ms) after creation, whether or not auto-login
        // has finished.
        new Timer().schedule(task, 1000);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The launch intent may carry a notification payload; it is handled here rather than in
        // onCreate, after the fragments were committed.
        Intent launchIntent = getIntent();

        if (launchIntent != null) {
            handleIntent(launchIntent);
            // Clearing the intent stops the same notification from being handled again when the
            // activity restarts after returning from another screen.
            setIntent(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Closes the side menu without animation so it is not left open when the user comes back.
        getSlidingMenu().showContent(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters from the bus so no events reach this activity after it is destroyed.
        MyBus.unregister(this);

        try {
            // Any exception while removing the listener is ignored, so destruction continues
            // regardless.
            getSupportFragmentManager().removeOnBackStackChangedListener(backStackChangedListener);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 500 is the request code used by startActivity and startActivityWithAnimation here, so
        // returning from those screens plays the reverse slide.
        if (requestCode == 500)
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

        if (data != null) {
            // Assumes the first fragment in the manager list is the main fragment; if it is
            // another type the cast fails, main stays null and the reload flags are ignored.
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            MainFragment main = null;

            if (fragments != null && !fragments.isEmpty()) {
                try {
                    main = (MainFragment) fragments.get(0);
                } catch (ClassCastException e) {
                }
            }

            // Each extra is checked independently, so one result can reload the say list, reload
            // the photo list and update the main screen together.
            if (data.hasExtra("reloadList") && main != null) {
                main.loadSayList(0);
            }

            if (data.hasExtra("reloadPhoto") && main != null) {
                main.loadPhotoList(0);
            }

            if (data.hasExtra("is_login") && main != null) {
                main.update();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onNewIntent(Intent newintent) {
        super.onNewIntent(newintent);

        handleIntent(newintent);
    }

    @Override
    public void onBackPressed() {
        int count = getSupportFragmentManager().getBackStackEntryCount();

        int index = count - 1;
        if (index > 0) {
            getSupportFragmentManager().getBackStackEntryAt(index);
        }

        // With nothing stacked, one press arms the exit window. Example: a press at 10000 ms
        // stores the time and shows a toast; a press at 11500 ms gives 1500, within 2000, and
        // exits; a press at 12500 ms gives 2500 and re-arms instead. A negative interval, from a
        // clock moved back, also re-arms.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {

            long tempTime = System.currentTimeMillis();
            long intervalTime = tempTime - mBackPressedTime;

            if (0 <= intervalTime && FINSH_INTERVAL_TIME >= intervalTime) {
                super.onBackPressed();
            } else {
                mBackPressedTime = tempTime;

                String msg = getResources().getString(R.string.msg_exit_confirm);
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        } else if (getCurrentFragment() instanceof MyProfileEditFragment) {
            // Only a profile edit with unsaved changes asks for confirmation; without changes it
            // pops like any other stacked screen.
            if (((MyProfileEditFragment) mContent).mChanged) {
                String msg = getResources().getString(R.string.msg_confirm_edit_profile);
                // The first listener closes the edit screen, ignoring any error from close; the
                // second only dismisses the dialog, leaving the user on the edit screen.
                MDialog.confirm(this, msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            ((MyProfileEditFragment) mContent).close();
                        } catch (Exception e) {
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.cancel();
                        return;
                    }
                });

            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    public void toggleMenu() {
        getSlidingMenu().toggle();
    }

    public void closeMenu() {
        getSlidingMenu().showContent();
    }

    /**
     * Casts whatever is in the main frame to BaseFragment, so every fragment placed there must
     * extend it or this throws.
     */
    public void updateFragment() {
        ((BaseFragment) getSupportFragmentManager().findFragmentById(R.id.main_frame)).update();
    }

    /**
     * Re-adds mContent and the menu in the same order as onCreate, the behind view before the menu
     * transaction, and closes the menu.
     */
    public void resetFragment() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_frame, mContent, "main")
                .commit();

        // 메뉴 설정
        setBehindContentView(R.layout.menu_frame);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.menu_frame, mMenu, "menu")
                .commit();

        getSlidingMenu().showContent();
    }

    /**
     * Passing null with POP_BACK_STACK_INCLUSIVE pops every back-stack entry, leaving only the
     * base fragment in the main frame; the given fragment is only recorded in mContent, not added
     * to any container.
     */
    public void switchContent(Fragment fragment) {
        mContent = fragment;

        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSlidingMenu().showContent();
    }

    @Override
    public void startActivityWithAnimation(Intent intent) {
        // Uses request code 500 so onActivityResult plays the matching exit animation and receives
        // the reload extras.
        startActivityForResult(intent, 500);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void startActivity(Intent intent) {
        // Every plain start from this activity also goes through request 500, so results come back
        // to onActivityResult, but without the enter animation.
        startActivityForResult(intent, 500);
    }

    public void openActivity(Class<?> activityClass) {
        Intent intent = new Intent(getApplicationContext(), activityClass);
        startActivityWithAnimation(intent);
    }

    /**
     * MessageActivity receives the partner's user id and the caller's list position as extras.
     */
    public void openMessageActivity(int user_id, int position) {
        Intent intent = new Intent(getApplicationContext(), MessageActivity.class);
        intent.putExtra("user_id", user_id);
        intent.putExtra("position", position);
        startActivityWithAnimation(intent);
    }

    public void openWebviewActivity(String url) {
        Intent intent = new Intent(getApplicationContext(), WebviewActivity.class);
        intent.putExtra("url", url);
        startActivityWithAnimation(intent);
    }

    public void openMoimEditActivity(int moim_id) {
        Intent intent = new Intent(getApplicationContext(), MoimEditActivity.class);
        intent.putExtra("moim_id", moim_id);
        startActivity(intent);
    }

    public void openProfileFragment(int id) {
        // Re-reads the signed-in user each time, so a profile id equal to the current user's opens
        // the editable own profile instead of the public one.
        mMe = Auth.getUser();

        if (mMe.getId() == id) {
            openMyProfileFragment();
        } else {
            Fragment profile = ProfileFragment.newInstance(id);
            openFragment(profile, "profile_" + id);
        }
    }

    // 나의프로필 상세화면
    public void openMyProfileFragment() {
        Fragment profile = MyProfileFragment.newInstance();
        openFragment(profile, "myprofile");
    }

    // 나의프로필 수정화면
    public void openMyProfileEditFragment() {
        Fragment profile = MyProfileEditFragment.newInstance();
        openFragment(profile, "myprofile_edit");
    }

    // 메뉴탭의 나의프로필 상세화면
    public void openMenuProfileFragment() {
        Fragment profile = MyProfileFragment.newInstance();
        openFragmentByMenu(profile, "myprofile");
    }

    public void openMenuFriendList() {
        int id = Auth.getUser().getId();

        // The second argument selects the list kind; this value is shared with no other method,
        // while 1 and 2 are shared with openFollowingList and openFollowerList.
        Fragment follow = FollowListFragment.newInstance(id, 3);
        openFragmentByMenu(follow, "friend_" + id);
    }

    public void openMenuTrackingList() {
        int id = Auth.getUser().getId();
        Fragment follow = FollowListFragment.newInstance(id, 4);
        openFragmentByMenu(follow, "tracking_" + id);
    }

    public void openMenuFollowingList() {
        int id = Auth.getUser().getId();
        Fragment follow = FollowListFragment.newInstance(id, 1);
        openFragmentByMenu(follow, "following_" + id);
    }

    public void openMenuFollowerList() {
        int id = Auth.getUser().getId();
        Fragment follow = FollowListFragment.newInstance(id, 2);
        openFragmentByMenu(follow, "follower_" + id);
    }

    public void openCoinStore() {
        openActivity(CoinStoreActivity.class);
    }

    public void openItemStore() {
        Fragment itemStore = ItemStoreFragment.newInstance();
        openFragmentByMenu(itemStore, "item_store");
    }

    public void openItemDetail(int item_id, String item_type) {
        Fragment itemDetail = ItemDetailFragment.newInstance(item_id, item_type);
        openFragment(itemDetail, "item_detail_" + item_id);
    }

    public void openMenuMessageFragment() {
        // mContent is set here and again inside openFragmentByMenu to the same fragment.
        mContent = MessageListFragment.newInstance();
        openFragmentByMenu(mContent, "message_list");
    }

    public void openFollowingList(int id) {
        Fragment follow = FollowListFragment.newInstance(id, 1);
        openFragment(follow, "following_" + id);
    }

    public void openFollowerList(int id) {
        Fragment follow = FollowListFragment.newInstance(id, 2);
        openFragment(follow, "follower_" + id);
    }

    public void openMainFragment() {
        mMain = MainFragment.newInstance();
        switchContent(mMain);
    }

    public void openMessageFragment() {
        mContent = MessageListFragment.newInstance();
        openFragment(mContent, "message_list");
    }

    public void openNavAlarmFragment() {
        NavAlarmFragment navAlarm = NavAlarmFragment.newInstance();
        openNavFragment(navAlarm);
    }

    public void openNavMessageFragment() {
        NavMessageFragment navMessage = NavMessageFragment.newInstance();
        openNavFragment(navMessage);
    }

    public void openNavUserFragment() {
        NavUserFragment navUser = NavUserFragment.newInstance();
        openNavFragment(navUser);
    }

    // 상단 네비게이션의 각 화면 오픈
    public void openNavFragment(Fragment fragment) {
        // A top entry named "nav_item" means a top-navigation panel is already showing.
        String tag = getCurrentFragmentTag();

        if (tag != null && tag.equals("nav_item")) {
            try {
                // Swapping one panel for another: the old panel is popped at once with animations
                // turned off, then the new one is added with the dummy enter animation, so the
                // switch does not replay the fade.
                mContent = fragment;

                FragmentUtils.disableAnimation();
                getSupportFragmentManager().popBackStackImmediate();
                FragmentUtils.enableAnimation();

                getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.dummy, R.anim.dummy, R.anim.dummy, R.anim.fade_scale_out)
                        .add(R.id.main_frame, fragment)
                        .addToBackStack("nav_item")
                        .commit();
                // Runs the commit now, so a call straight after this already finds the "nav_item"
                // entry on top.
                getSupportFragmentManager().executePendingTransactions();
                getSlidingMenu().showContent();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                mContent = fragment;

                // First panel over a regular screen fades in; both paths push under the name
                // "nav_item" so the next call takes the swap path.
                getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.fade_scale_in, R.anim.dummy, R.anim.dummy, R.anim.fade_scale_out)
                        .add(R.id.main_frame, fragment)
                        .addToBackStack("nav_item")
                        .commit();
                getSupportFragmentManager().executePendingTransactions();
                getSlidingMenu().showContent();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void openMoimDetailFragment(int id) {
        Fragment moimDetail = MoimDetailFragment.newInstance(id);
        openFragment(moimDetail, "moim_detail_" + id);
    }

    public void openMoimAttendeeListFragment(int id) {
        Fragment attendeeList = MoimAttendeeListFragment.newInstance(id);
        openFragment(attendeeList, "moim_attendee_list_" + id);
    }

    public void openMoimStoreListFragment(String type) {
        Fragment storeList = MoimStoreListFragment.newInstance(type);
        openFragment(storeList, "moim_store_list_" + type);
    }

    public void openMoimStoreDetailFragment(int store_id, String type) {
        Fragment storeDetail = MoimStoreDetailFragment.newInstance(store_id, type);
        openFragment(storeDetail, "moim_store_list_" + type);
    }

    public void openSayListFragment(int id) {
        Fragment sayList = SayListFragment.newInstance(id);
        openFragment(sayList, "say_list_" + id);
    }

    public void openSayDetailFragment(int id) {
        Fragment sayDetail = SayDetailFragment.newInstance(id);
        openFragment(sayDetail, "say_detail_" + id);
    }

    public void openSayLikeListFragment(int id) {
        Fragment sayLikeList = SayLikeListFragment.newInstance(id);
        openFragment(sayLikeList, "say_like_list_" + id);
    }

    public void openPlazaDetailFragment(Plaza.Item item) {
        Fragment plaza = PlazaDetailFragment.newInstance(item);
        openFragment(plaza, "plaza_detail_" + item.getId());
    }

    public void openPlazaLikeListFragment(Plaza.Item item) {
        Fragment plaza = PlazaLikeListFragment.newInstance(item);
        openFragment(plaza, "plaza_like_list_" + item.getId());
    }

    public void openAccountFragment() {
        Fragment account = AccountSettingFragment.newInstance();
        openFragmentByMenu(account, "account");
    }

    public void openLeaveFragment() {
        Fragment leave = AccountLeaveFragment.newInstance();
        openFragment(leave, "leave");
    }

    public void openChangePasswordFragment() {
        Fragment changePassword = ChangePasswordFragment.newInstance();
        openFragment(changePassword, "change_password");
    }

    public void openBlockListFragment() {
        Fragment blockList = BlockListFragment.newInstance();
        openFragment(blockList, "block_list");
    }

    public void openInfoFragment() {
        Fragment info = InfoFragment.newInstance();
        openFragmentByMenu(info, "info");
    }

    /**
     * Scans from the top of the back stack down and returns the first non-empty entry name, or
     * null when the stack is empty or no entry is named. Example: entries "say_detail_5_123" then
     * "nav_item" return "nav_item".
     */
    public String getCurrentFragmentTag() {
        String tag = null;
        int count = getSupportFragmentManager().getBackStackEntryCount();

        for (int i = count - 1; i >= 0; i--) {
            FragmentManager.BackStackEntry e = getSupportFragmentManager().getBackStackEntryAt(i);

            if (e != null) {
                String name = e.getName();

                if (!TextUtils.isEmpty(name)) {
                    tag = name;
                    break;
                }
            }
        }

        return tag;
    }

    /**
     * Takes the name of the top back-stack entry and looks up a fragment with that tag. This
     * matches for screens pushed by openFragment and its variants, which use one string as both
     * tag and entry name; panels from openNavFragment are added without a tag, so for them, and
     * for an empty stack, this returns null.
     */
    private Fragment getCurrentFragment() {
        Fragment current = null;
        int id = -1;
        int count = getSupportFragmentManager().getBackStackEntryCount();
        String tag = "";

        getSupportFragmentManager().getFragments();

        for (int i = count - 1; i >= 0; i--) {
            FragmentManager.BackStackEntry e = getSupportFragmentManager().getBackStackEntryAt(i);

            if (e != null) {
                id = e.getId();
                tag = e.getName();

                break;
            }
        }

        if (id >= 0) {
            Fragment found = getSupportFragmentManager().findFragmentByTag(tag);

            if (found != null) {
                current = found;
            }
        }

        return current;
    }

    public void openFragment(Fragment fragment, String tag) {
        try {
            long time = new Date().getTime();

            // The time suffix keeps tags unique when one screen is opened twice; example: tag
            // "say_detail_7" at time 1234 becomes "say_detail_7_1234".
            String tagWithTime = tag + "_" + time;

            mContent = fragment;
            // Adds rather than replaces, so the previous screen stays underneath and back reveals
            // it with the reverse slide; the state-loss commit does not throw after the state has
            // been saved.
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                    .add(R.id.main_frame, fragment, tagWithTime).addToBackStack(tagWithTime)
                    .commitAllowingStateLoss();
            // Runs the transaction synchronously so the back stack and listener reflect the new
            // screen before this returns.
            getSupportFragmentManager().executePendingTransactions();

            getSlidingMenu().showContent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openFragmentImmediately(Fragment fragment, String tag) {
        try {
            long time = new Date().getTime();

            String tagWithTime = tag + "_" + time;

            mContent = fragment;
            // Same stacking as openFragment but with no visible enter animation; the plain commit
            // runs later on the main thread rather than within this call.
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.dummy, R.anim.dummy, R.anim.slide_in_left, R.anim.slide_out_right)
                    .add(R.id.main_frame, fragment, tagWithTime).addToBackStack(tagWithTime)
                    .commit();

            getSlidingMenu().showContent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openFragmentByMenu(Fragment fragment, String tag) {
        try {
            // A menu screen starts from a clean frame: everything except the main and menu
            // fragments is removed before the new one is added.
            closeAllFragments();

            long time = new Date().getTime();

            String tagWithTime = tag + "_" + time;

            mContent = fragment;
            // The delay animations are used for enter and exit, while back uses the reverse slide.
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.delay, R.anim.delay, R.anim.slide_in_left, R.anim.slide_out_right)
                    .add(R.id.main_frame, fragment, tagWithTime).addToBackStack(tagWithTime)
                    .commit();

            getSlidingMenu().showContent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void closeFragment(Fragment fragment) {
        try {
            // Pops synchronously so getCurrentFragment below already sees the new top entry.
            getSupportFragmentManager().popBackStackImmediate();

            getSlidingMenu().showContent();
            mContent = getCurrentFragment();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void closeAllFragments() {
        // The manager list can hold null slots, hence the null check; each remaining fragment is
        // removed in its own transaction.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        if (fragments != null && !fragments.isEmpty()) {
            for (Fragment f : fragments) {
                if (f != null && !(f instanceof MainFragment) && !(f instanceof MenuFragment)) {
                    getSupportFragmentManager().beginTransaction().remove(f).commit();
                }
            }
        }
    }

    public void reloadMain() {
        // Relies on the same first-fragment position as onActivityResult; if another type is
        // first, nothing is reloaded.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        if (fragments != null && !fragments.isEmpty()) {
            Fragment f = fragments.get(0);

            if (f != null && f instanceof MainFragment) {
                MainFragment main = (MainFragment) f;
                main.reloadList();
            }
        }
    }

    public void handleIntent(Intent intent) {
        intent.getExtras();

        // Only intents carrying both "from" and "type", with one of the five listed types, are
        // acted on. target_id defaults to 0, which the handlers treat as "no target".
        if (intent.hasExtra("from")) {
            String from = intent.getStringExtra("from");

            if (intent.hasExtra("type")) {
                String type = intent.getStringExtra("type");

                if (type.equals("NORMAL") ||
                        type.equals("SAY") ||
                        type.equals("ALARM") ||
                        type.equals("USER") ||
                        type.equals("MESSAGE")) {
                    String target = intent.getStringExtra("target");
                    int target_id = intent.getIntExtra("target_id", 0);

                    // Intents from the service only refresh counts and lists; any other source,
                    // such as a tapped notification, navigates to a screen.
                    if (from.equalsIgnoreCase("service")) {
                        handleAlarm(type, target, target_id);
                    } else {
                        handleNotification(type, target, target_id);
                    }
                }
            }
        }
    }

    // Notification 처리
    private void handleNotification(String type, String target, int target_id) {
        // NORMAL and ALARM match no case here, so for them only the alarm count below is updated.
        switch (type) {
            case "SAY":
                // A say notification opens the post only for comment or like targets with a
                // positive id; the default id of 0 does nothing.
                if ((target.equals("COMMENT") || target.equals("LIKE")) && target_id > 0) {
                    try {
                        openSayDetailFragment(target_id);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case "USER":
                if (target.equals("FOLLOW")) {
                    try {
                        openMenuFollowerList();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (target.equals("FRIEND")) {
                    try {
                        openMenuFriendList();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case "MESSAGE":
                if (target.equals("MESSAGE")) {
                    try {
                        openMenuMessageFragment();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }

        // Runs after every type, including ones that opened no screen.
        mMain.updateAlarmCnt();
    }

    // 폰 내부의 알림 혹은 메시지 처리
    private void handleAlarm(String type, String target, int target_id) {
        // The type, target and id are not used; this refreshes the alarm count and any message
        // list that currently exists, each getInstance returning null when that list is not alive.
        try {
            if (mMain != null)
                mMain.updateAlarmCnt();

            MessageListFragment message = (MessageListFragment) MessageListFragment.getInstance();

            if (message != null)
                message.reloadList();

            NavMessageFragment navMessage = (NavMessageFragment) NavMessageFragment.getInstance();

            if (navMessage != null)
                navMessage.reloadList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Alarm 처리
    public void handleAlarm(Alarm alarm) {
        String type = alarm.getType();

        // Three say alarm types open the post when it has a positive id; FOLLOW opens the sender's
        // profile; any other type does nothing. Example: SAY_COMMENT with target 42 opens say
        // detail 42.
        if (type.equals("SAY_LIKE") ||
                type.equals("SAY_COMMENT") ||
                type.equals("SAY_OTHER_COMMENT")) {
            if (alarm.getTargetId() > 0) {
                try {
                    openSayDetailFragment(alarm.getTargetId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (type.equals("FOLLOW")) {
            try {
                openProfileFragment(alarm.getSenderId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onEventMainThread(FirstLoginEvent event) {

    }

    public void onEventMainThread(GCMMessageReceivedEvent event) {
        // Shows the push payload's message text; a missing key yields an empty string rather than
        // null.
        Bundle msg = event.getMsg();
        String message = msg.getString("message", "");
        MDialog.alert(this, message);
    }
}
