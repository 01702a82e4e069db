/*
 * Drives the app's side menu: a list of section headers and entries, plus a profile header showing
 * the signed-in user's nickname, town, coin and heart counts and picture. onCreateView installs a
 * one-row loading adapter, then updateList refills that same adapter and updateProfile fills the
 * header. Taps on the list are routed by each entry's integer key in onListItemClick, mostly to
 * MainActivity screens, with a login prompt when no one is signed in. The fragment stays
 * registered on MyBus from onCreate to onDestroy. Its onEventMainThread handlers redraw the list,
 * the header or single counters when login, logout, coin, heart or user-update events arrive. The
 * last_* fields cache what the header last showed, so repaints happen only when those values
 * change or are forced.
 */
package com.peldenor.dongnaemon.android.fragments;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.peldenor.android.ui.AutoResizeTextView;
import com.peldenor.android.ui.EntryAdapter;
import com.peldenor.android.ui.EntryItem;
import com.peldenor.android.ui.Item;
import com.peldenor.android.ui.SectionItem;
import com.peldenor.android.ui.SquareImageView;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.LoginActivity;
import com.peldenor.dongnaemon.android.activity.MainActivity;
import com.peldenor.dongnaemon.android.activity.SettingsActivity;
import com.peldenor.dongnaemon.android.controller.AuthController;
import com.peldenor.dongnaemon.android.controller.StoreController;
import com.peldenor.dongnaemon.android.event.AuthUserUpdatedEvent;
import com.peldenor.dongnaemon.android.event.CoinUpdateEvent;
import com.peldenor.dongnaemon.android.event.HeartUpdateEvent;
import com.peldenor.dongnaemon.android.event.LoginEvent;
import com.peldenor.dongnaemon.android.event.LogoutEvent;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.dongnaemon.android.model.User;
import com.peldenor.util.ImageUtils;
import com.peldenor.util.dialog.MDialog;
import com.peldenor.util.eventbus.MyBus;
import com.peldenor.util.volley.ResponseCallback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONObject;

public class MenuFragment extends ListFragment {

    private static final String TAG = "MenuFragment";
    /**
     * Integer keys given to each EntryItem and matched in onListItemClick; MNU_BLANK marks the
     * loading row, and keys with no case there, such as MNU_BLANK, MNU_NOTICE or MNU_FAQ, fall to
     * the default branch.
     */
    private static final int MNU_BLANK = 0;
    private static final int MNU_TOWN = 1;
    private static final int MNU_MESSAGE = 2;
    private static final int MNU_AD = 3;
    private static final int MNU_PROFILE = 4;
    private static final int MNU_FOLLOWING = 5;
    private static final int MNU_FOLLOWER = 6;
    private static final int MNU_ITEM_STORE = 7;
    private static final int MNU_PURCHASE_LIST = 8;
    private static final int MNU_SETTING = 9;
    private static final int MNU_LOGOUT = 10;
    private static final int MNU_LOGIN = 11;
    private static final int MNU_OTHER_TOWN = 12;
    private static final int MNU_COIN_STORE = 13;
    private static final int MNU_FRIEND = 14;
    private static final int MNU_NOTICE = 15;
    private static final int MNU_FAQ = 16;
    private static final int MNU_HELP_INFO = 17;
    private static final int MNU_TRACKING = 18;
    private static final int MNU_ACCOUNT_SETTING = 19;

    /**
     * Root view inflated in onCreateView; updateProfile and the event handlers look up header
     * views through it, and the coin and heart handlers skip their work while it is still null.
     */
    private View mView;

    /**
     * Header values from the last repaint; they start at -1 so the first updateProfile call
     * normally sees a difference and draws everything, and later calls compare the current user's
     * heart, coin and id against them.
     */
    private int last_heart = -1;
    private int last_coin = -1;
    private int last_user = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here and unregistering in onDestroy keeps the event handlers below
        // subscribed for the fragment's whole life, not just while its view exists.
        MyBus.register(this);
    } //onCreate

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the returned view becomes the list fragment's content and is
        // kept in mView for later lookups.
        mView = inflater.inflate(R.layout.fragment_menu, null);

        //auto resize text view
        AutoResizeTextView autoResizeTextView = (AutoResizeTextView)mView.findViewById(R.id.mnu_profile_string);
        autoResizeTextView.setMinTextSize(11);

        //add locationClick event listener
        TextView locationView = (TextView)mView.findViewById(R.id.mnu_profile_location);
        locationClick locationClick = new locationClick();
        locationView.setOnClickListener(locationClick);

        //add logout event listener
        mView.findViewById(R.id.mnu_layout_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same destination as the MNU_LOGIN entry: the header's logout area starts
                // LoginActivity through MainActivity's animated launch instead of signing the user
                // out here.
                Intent intent = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
                ((MainActivity)getActivity()).startActivityWithAnimation(intent);
            }
        });//logout

        //add profile listener
        mView.findViewById(R.id.mnu_profile_image).setOnClickListener(new View.OnClickListener() {
            // Tapping the picture, like tapping the nickname below, opens the profile screen
            // through MainActivity.
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).openMenuProfileFragment();
            }
        });

        //add username listener
        mView.findViewById(R.id.mnu_profile_string).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).openMenuProfileFragment();
            }
        });



        //display loading
        ArrayList<Item> items = new ArrayList<>();
        // A placeholder row keyed MNU_BLANK; tapping it before the real list arrives lands in the
        // default branch of onListItemClick.
        items.add(new EntryItem(MNU_BLANK, "로딩중...", R.drawable.ic_refresh));
        EntryAdapter adapter = new EntryAdapter(mView.getContext(), items);

        // The adapter must be set before updateList, which casts getListAdapter() to EntryAdapter
        // and refills it in place; without it that call would get null.
        setListAdapter(adapter);

        //update list
        updateList();
        // Called with force false, so this first pass relies on the -1 starting values of the
        // last_* fields to draw the header.
        updateProfile();

        return mView;
    } //onCreateView

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    } //onSaveInstanceState

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    } //onActivityCreated

    @Override
    public void onStart() {
        super.onStart();
    } //onStart

    @Override
    public void onPause() {
        super.onPause();
    } //onPause

    @Override
    public void onResume() {
        super.onResume();
    } //onResume

    @Override
    public void onStop() {
        super.onStop();
    } //onStop

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    } //onDestroyView

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyBus.unregister(this);
    } //onDestroy

    @Override
    public void onDetach() {
        super.onDetach();
    } //onDetach

    /**
     * Convenience entry used by onCreateView and by the login and logout handlers.
     */
    public void updateList() {
        updateList(true);
    }

    public void updateList(boolean force) {
        // Rebuilds the whole menu each time: four section headers, each followed by its entries,
        // with the final row depending on login state.
        ArrayList<Item> items = new ArrayList<>();
        items.add(new SectionItem(getString(R.string.mnu_section_1)));
        items.add(new EntryItem(getActivity(), MNU_TOWN, R.string.mnu_town, R.drawable.mnu_town));
        items.add(new EntryItem(getActivity(), MNU_MESSAGE, R.string.mnu_message, R.drawable.mnu_message));

        items.add(new SectionItem(getString(R.string.mnu_section_2)));
        items.add(new EntryItem(getActivity(), MNU_FRIEND, R.string.mnu_friend, R.drawable.mnu_friend));
        items.add(new EntryItem(getActivity(), MNU_FOLLOWING, R.string.mnu_following, R.drawable.mnu_following));
        items.add(new EntryItem(getActivity(), MNU_FOLLOWER, R.string.mnu_follower, R.drawable.mnu_follower));
        items.add(new EntryItem(getActivity(), MNU_TRACKING, R.string.mnu_tracking, R.drawable.mnu_tracking));


        items.add(new SectionItem(getString(R.string.mnu_section_3)));
        items.add(new EntryItem(getActivity(), MNU_COIN_STORE, R.string.mnu_coin_store, R.drawable.mnu_gold_store));
        items.add(new EntryItem(getActivity(), MNU_ITEM_STORE, R.string.mnu_item_store, R.drawable.mnu_item_store));

        items.add(new SectionItem(getString(R.string.mnu_section_4)));
        items.add(new EntryItem(getActivity(), MNU_ACCOUNT_SETTING, R.string.mnu_account_setting, R.drawable.mnu_setting));
        items.add(new EntryItem(getActivity(), MNU_SETTING, R.string.mnu_setting, R.drawable.mnu_setting));
        items.add(new EntryItem(getActivity(), MNU_HELP_INFO, R.string.mnu_help_info, R.drawable.mnu_info));

        // The last row's key switches between MNU_LOGOUT and MNU_LOGIN, so a login or logout event
        // must call this again to swap it.
        if(Auth.isLogin()) {
            items.add(new EntryItem(getActivity(), MNU_LOGOUT, R.string.mnu_logout, R.drawable.mnu_auth));
        } else {
            items.add(new EntryItem(getActivity(), MNU_LOGIN, R.string.mnu_login, R.drawable.mnu_auth));
        }

        //set adapter
        EntryAdapter adapter = (EntryAdapter)getListAdapter();
        adapter.clear();
        adapter.addAll(items);
        adapter.notifyDataSetChanged();
    }

    /**
     * Non-forced repaint, used on first draw, by the login and logout handlers and by the
     * one-second retry.
     */
    private void updateProfile() {
        updateProfile(false);
    }

    private void updateProfile(boolean force) {
        // The header block is shown only while logged in; on logout it is hidden and the cached
        // last_* values are left as they are.
        if(Auth.isLogin()) {
            mView.findViewById(R.id.mnu_layout_login).setVisibility(View.VISIBLE);

            User me = Auth.getUser();

            if(me != null) {

                // Repaints only when the user id, heart or coin count differ from the cached
                // values, or when forced. For example, heart going from 5 to 6 with the same id
                // and coin triggers a repaint, while a changed nickname or town alone does not,
                // which is why AuthUserUpdatedEvent passes force true.
                if(last_user != me.getId()
                    || last_heart != me.getHeart()
                    || last_coin != me.getCoin()
                    || force) {

                    // The cache is updated before the views, so if a step below throws, a later
                    // call with the same values will not repaint unless forced.
                    last_user = me.getId();
                    last_heart = me.getHeart();
                    last_coin = me.getCoin();

                    try {
                        //update nickname
                        TextView name = (TextView)mView.findViewById(R.id.mnu_profile_string);
                        name.setText(me.getNickname());

                        //update location
                        TextView location = (TextView)mView.findViewById(R.id.mnu_profile_location);
                        location.setText(me.getTown3());

                        //update coin
                        TextView coin = (TextView)mView.findViewById(R.id.mnu_txt_coin);
                        coin.setText(last_coin+"");

                        //update heart
                        TextView heart = (TextView)mView.findViewById(R.id.mnu_txt_heart);
                        heart.setText(last_heart+"");



                        //display profile image
                        SquareImageView profileIcon = (SquareImageView)mView.findViewById(R.id.mnu_profile_image);
                        String img_src = me.getImgSrc();

                        // A null or empty image source falls to the else branch, which draws the
                        // placeholder drawable itself at the same size and crop.
                        if(img_src != null && !TextUtils.isEmpty(img_src)) {
                            String img_thumb = ImageUtils.getProfileThumbnail(img_src);

                            // Loads the thumbnail URL derived by ImageUtils, scaled to 200 by 200
                            // and center-cropped to fill the square view, showing the placeholder
                            // until the image arrives.
                            Picasso.with(getActivity()).load(img_thumb)
                                    .resize(200, 200)
                                    .centerCrop()
                                    .placeholder(R.drawable.user_placeholder).into(profileIcon);
                        } else {
                            Picasso.with(getActivity()).load(R.drawable.user_placeholder)
                                    .resize(200, 200)
                                    .centerCrop()
                                    .into(profileIcon);
                        }


                    } catch (Exception e) {
                        // Any failure while filling the header is printed and swallowed so the
                        // menu stays usable.
                        e.printStackTrace();
                    }
                }//if update required

            } else {
                //user not loaded yet, retry later
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateProfile();
                    }
                }, 1000);
            }//if me is not null

        } else {
            mView.findViewById(R.id.mnu_layout_login).setVisibility(View.GONE);
        }//if login check
    }

    /*
        메뉴 클릭 처리
     */
    @Override
    @SuppressLint("ResourceAsColor")
    public void onListItemClick(final ListView lv, View v, int position, long id) {
        // The item's key is the MNU_* constant it was created with, which chooses the branch
        // below.
        final Item listItem = (Item) this.getListAdapter().getItem(position);
        int key = listItem.getKey();

        switch (key) {
            case MNU_TOWN:
                ((MainActivity)getActivity()).openMainFragment();
                break;

            case MNU_MESSAGE:
                // Most entries share this pattern: act only when logged in, otherwise
                // MDialog.login shows the login prompt; town, help info, login and logout skip the
                // check.
                if(Auth.isLogin()) {
                    ((MainActivity)getActivity()).openMenuMessageFragment();
                } else {
                    MDialog.login(mView.getContext());
                }
                break;

            case MNU_AD:
                if(Auth.isLogin()) {
                    MDialog.alert(mView.getContext(), "동네광고 준비중 입니다.");
                } else {
                    MDialog.login(mView.getContext());
                }
                break;

            case MNU_FOLLOWING:
                if(Auth.isLogin()) {
                    ((MainActivity)getActivity()).openMenuFollowingList();
                } else {
                    MDialog.login(mView.getContext());
                }
                break;

            case MNU_FOLLOWER:
                if(Auth.isLogin()) {
                    ((MainActivity)getActivity()).openMenuFollowerList();
                } else {
                    MDialog.login(mView.getContext());
                }
                break;

            case MNU_ITEM_STORE:
                if(Auth.isLogin()) {
                    ((MainActivity)getActivity()).openItemStore();
                } else {
                    MDialog.login(mView.getContext());
                }
                break;

            case MNU_SETTING:
                if(Auth.isLogin()) {
                    ((MainActivity)getActivity()).openActivity(SettingsActivity.class);
                } else {
                    MDialog.login(mView.getContext());
                }
                break;

            case MNU_LOGOUT:
                String msg = getString(R.string.msg_confirm_logout);
                // The confirm callback logs out first, then closes every open fragment and finally
                // the menu; null is passed for the second listener.
                MDialog.confirm(mView.getContext(), msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface sDialog, int id) {
                        //logout
                        AuthController.logout();
                        //close all fragments
                        ((MainActivity)getActivity()).closeAllFragments();
                        //close menu
                        ((MainActivity)getActivity()).closeMenu();
                    }
                }, null);
                break;

            case MNU_LOGIN:
                //goto login screen
                Intent intent = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
                ((MainActivity)getActivity()).startActivityWithAnimation(intent);
                break;

            case MNU_OTHER_TOWN:
                if(Auth.isLogin()) {
                    MDialog.alert(mView.getContext(), "베타 테스트중에는 다른동네 이용이 불가합니다.");
                } else {
                    MDialog.login(mView.getContext());
                }
                break;

            case MNU_COIN_STORE:
                if(Auth.isLogin()) {
                    ((MainActivity)getActivity()).openCoinStore();
                } else {
                    MDialog.login(mView.getContext());
                }
                break;

            case MNU_FRIEND:
                if(Auth.isLogin()) {
                    ((MainActivity)getActivity()).openMenuFriendList();
                } else {
                    MDialog.login(mView.getContext());
                }
                break;

            case MNU_HELP_INFO:
                ((MainActivity)getActivity()).openInfoFragment();
                break;

            case MNU_TRACKING:
                // Opening the tracking list needs store item 1 to be owned:
                // StoreController.getItem fetches it, the JSON reply is wrapped in the model Item,
                // and isPurchased decides between opening the list and alerting that the tracking
                // item is required.
                if(Auth.isLogin()) {

                    //check tracking item 1
                    StoreController.getItem(1, new ResponseCallback() {
                        @Override
                        public void onSuccess(Object response) {
                            // The success payload is cast to a JSONObject; the model Item is
                            // written fully qualified because the name Item already refers to the
                            // imported list row type.
                            JSONObject data = (JSONObject)response;

                            com.peldenor.dongnaemon.android.model.Item purchased = new com.peldenor.dongnaemon.android.model.Item(data);

                            if(purchased.isPurchased()) {
                                ((MainActivity)getActivity()).openMenuTrackingList();
                            } else {
                                String msg = getString(R.string.error_tracking_item_required);
                                MDialog.alert(getActivity(), msg);
                            }
                        }

                        @Override
                        public void onFail(String message, int code) {

                        }

                        @Override
                        public void onError(VolleyError error) {

                        }
                    });


                } else {
                    MDialog.login(mView.getContext());
                }
                break;

            case MNU_ACCOUNT_SETTING:
                if(Auth.isLogin()) {
                    ((MainActivity)getActivity()).openAccountFragment();
                } else {
                    MDialog.login(mView.getContext());
                }
                break;

            // Reached by any key without its own case, such as MNU_BLANK from the loading row:
            // logged-in users get the alert below, others the login prompt.
            default:
                if(Auth.isLogin()) {
                    MDialog.alert(mView.getContext(), "준비중 입니다.");
                } else {
                    MDialog.login(mView.getContext());
                }
                break;
        }
    } //onListItemClick

    /***********************************
     * Event Listener Methods
     **********************************/
    class locationClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            //location click does nothing
        }
    }

    /*
    Event Listener
     */
    public void onEventMainThread(LoginEvent e) {
        // Profile first, then list, so the header visibility and the final login or logout row
        // both follow the new state.
        updateProfile();
        updateList();
    }

    public void onEventMainThread(LogoutEvent e) {
        updateProfile();
        updateList();
    }

    public void onEventMainThread(HeartUpdateEvent e) {
        //update heart
        if(mView != null) {
            // Sets the counter straight from the event without touching last_heart, so the cache
            // still holds the value from the last full repaint.
            TextView heart = (TextView)mView.findViewById(R.id.mnu_txt_heart);
            heart.setText(e.getHeartCount()+"");
        }
    }

    public void onEventMainThread(CoinUpdateEvent e) {
        //update coin
        if(mView != null) {
            // As in the heart handler, only the text changes; last_coin keeps its cached value.
            TextView coin = (TextView)mView.findViewById(R.id.mnu_txt_coin);
            coin.setText(e.getCoinCount()+"");
        }
    }

    public void onEventMainThread(AuthUserUpdatedEvent e) {
        // Copies the new image source into the cached user, then forces a repaint, because an
        // image change leaves id, heart and coin the same and would otherwise be skipped; if no
        // user is loaded the event is ignored.
        User u = Auth.getUser();
        if(u != null) {
            u.setImgSrc(e.getImgSrc());
            updateProfile(true);
        }
    }
}
