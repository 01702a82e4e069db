/*
 * Backs a navigation list of users with one flat list of JSONObjects that mixes header rows, empty
 * placeholders and user rows, told apart by an optional "type" key. Callers fill it section by
 * section through appendSection, and getView inflates a different layout for each kind of row. A
 * user row's follow button starts a background follow or unfollow request. On success the button
 * is redrawn in place, a copy of the row with the flipped "followed" flag replaces every row with
 * the same receiver_id, and the owning NavUserFragment is asked to refresh through updateListview.
 * One mIsLoading flag, shared by both requests, lets only one of them run at a time.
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
import com.peldenor.util.FragmentUtils;
import com.peldenor.util.ImageUtils;
import com.peldenor.util.dialog.MDialog;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavUserListAdapter extends BaseAdapter {
    private static final String TAG = "MessageListAdapter";
    private Context mContext;
    /**
     * Rows in display order. Header and empty rows carry a "type" key; user rows have none and are
     * found by receiver_id in updateItem. The list starts empty, only grows through appendSection,
     * and has rows replaced in place through setItem.
     */
    private ArrayList<JSONObject> mLobbyList;
    /**
     * Set when follow or unfollow starts and cleared in the task's onPostExecute or onCancelled,
     * so taps on any follow button while a request is pending are ignored.
     */
    private boolean mIsLoading = false;
    /**
     * Owner of the list: refreshed after updateItem, closed by the header buttons, and the route
     * to MainActivity.
     */
    private NavUserFragment mFragment = null;

    public NavUserListAdapter(Context c, NavUserFragment f) {
        mFragment = f;
        mContext = c;
        mLobbyList = new ArrayList<JSONObject>();
        mLobbyList.clear();
    }

    /**
     * Appends one section. A header row {type: header, title} is added only when header is
     * non-empty; then come either every object of list in order or, when list is null or has no
     * entries, a single {type: empty} row. For example, a header with a three-item list adds four
     * rows, and a header with an empty list adds two. Nothing here calls notifyDataSetChanged, so
     * the caller must refresh the view after appending.
     */
    public void appendSection(String header, JSONArray list) {
        if (header != null && !header.isEmpty()) {
            JSONObject tmp = new JSONObject();
            try {
                tmp.put("type", "header");
                tmp.put("title", header);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (tmp != null) {
                mLobbyList.add(tmp);
            }
        }

        if (list == null || list.length() == 0) {
            JSONObject tmp = new JSONObject();
            try {
                tmp.put("type", "empty");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (tmp != null) {
                mLobbyList.add(tmp);
            }

        } else {
            for (int i = 0; i < list.length(); i++) {
                try {
                    mLobbyList.add((JSONObject) list.get(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public int getCount() {
        return mLobbyList != null ? mLobbyList.size() : 0;
    }

    /**
     * obj must be a JSONObject, or the cast throws ClassCastException.
     */
    public void setItem(int position, Object obj) {
        mLobbyList.set(position, (JSONObject) obj);
    }

    /**
     * Scans every user row (no "type" key, has receiver_id) and replaces each one whose
     * receiver_id matches, so the same user appearing in several sections gets obj everywhere. A
     * row whose receiver_id can't be read as an int keeps id -1 and is replaced only if
     * receiver_id itself is -1. The method ends by asking the fragment to refresh even when
     * nothing matched.
     */
    public void updateItem(int receiver_id, Object obj) {
        int length = mLobbyList.size();
        for (int i = 0; i < length; i++) {
            JSONObject tmp = mLobbyList.get(i);
            if (tmp.has("type") == false && tmp.has("receiver_id")) {
                int id = -1;
                try {
                    id = tmp.getInt("receiver_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (id == receiver_id) {
                    setItem(i, obj);
                }
            }
        }
        mFragment.updateListview();
    }

    @Override
    public Object getItem(int position) {
        return mLobbyList != null ? mLobbyList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows can't be told apart by id.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        final JSONObject topic = (JSONObject) getItem(position);
        try {
            if(topic.has("type") && topic.getString("type") != null && topic.getString("type").equalsIgnoreCase("empty"))
            {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.follow_list_empty, parent, false);
            }else if (topic.has("type") && topic.getString("type") != null && topic.getString("type").equalsIgnoreCase("header"))
            {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.nav_user_header, parent, false);
                final String header = topic.getString("title");
                TextView title = (TextView) row.findViewById(R.id.nav_user_title);
                title.setText(header);
                // The more button acts only when the header title equals one of the three section
                // titles tested below; any other title makes the click do nothing. Each branch
                // closes this fragment with FragmentUtils animation switched off and switches it
                // back on before MainActivity opens the matching full list.
                row.findViewById(R.id.btn_nav_user_more).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (header.equals("팔로잉"))
                        {
                            // Fragments that read FragmentUtils.animationEnabled() in
                            // onCreateAnimation, as PlazaLikeListFragment does, run with zero
                            // duration while it is off, so the close shows no transition.
                            FragmentUtils.disableAnimation();
                            mFragment.finish();
                            FragmentUtils.enableAnimation();
                            ((MainActivity) mFragment.getActivity()).openMenuFollowingList();
                        } else if (header.equals("팔로워"))
                        {
                            FragmentUtils.disableAnimation();
                            mFragment.finish();
                            FragmentUtils.enableAnimation();
                            ((MainActivity) mFragment.getActivity()).openMenuFollowerList();
                        } else if (header.equals("친구"))
                        {
                            FragmentUtils.disableAnimation();
                            mFragment.finish();
                            FragmentUtils.enableAnimation();
                            ((MainActivity) mFragment.getActivity()).openMenuFriendList();
                        }

                    }
                });
            }else {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.follow_list_item, parent, false);

                SquareImageView userIcon = (SquareImageView) row.findViewById(R.id.follow_list_item_usericon);
                TextView userName = (TextView) row.findViewById(R.id.follow_list_item_username);
                final Button follow = (Button) row.findViewById(R.id.follow_list_item_btn_follow);
                // A user row needs receiver_id, img_src, nickname and followed. A missing key
                // throws JSONException and leaves the rest of the row unbound.
                int userId = topic.getInt("receiver_id");
                String img_src = topic.getString("img_src");
                // An empty img_src falls back to the placeholder drawable; both paths load a
                // 100x100 center-cropped image.
                if (img_src != null && !TextUtils.isEmpty(img_src)) {
                    String img_thumb = ImageUtils.getProfileThumbnail(img_src);
                    Picasso.with(parent.getContext())
                            .load(img_thumb)
                            .resize(100, 100)
                            .centerCrop()
                            .placeholder(R.drawable.user_placeholder)
                            .into(userIcon);
                } else {
                    Picasso.with(parent.getContext())
                            .load(R.drawable.user_placeholder)
                            .resize(100, 100)
                            .centerCrop()
                            .into(userIcon);
                }
                userName.setText(topic.getString("nickname"));

                // The label and top drawable name the action the button will take. followed == 1
                // gets the unfollow label, and any other value gets the follow label; follow and
                // unfollow redraw the button the same way on success.
                if (topic.getInt("followed") == 1) {
                    Drawable d = mContext.getResources().getDrawable(R.drawable.ic_unfollow);
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                    follow.setText("언팔로우");
                    follow.setCompoundDrawables(null, d, null, null);
                } else {
                    Drawable d = mContext.getResources().getDrawable(R.drawable.ic_follow);
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                    follow.setText("팔로우");
                    follow.setCompoundDrawables(null, d, null, null);
                }

                follow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row is read again at click time instead of using topic, so the
                        // followed flag stored by updateItem after an earlier click decides
                        // between follow and unfollow.
                        JSONObject item = (JSONObject) getItem(position);
                        try {
                            if (item.getInt("followed") == 1) {
                                unfollow(position, v);
                            } else {
                                follow(position, v);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Opening a profile casts mContext to MainActivity, so the adapter must be built
                // with that activity as its context. Signed-out users get the login dialog
                // instead.
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Auth.isLogin()) {
                            ((MainActivity) mContext).openProfileFragment(userId);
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
     * Sends the unfollow request for the user row at position. On success it shows a message,
     * redraws v as a follow button and stores a copy of the row with followed set to 0. Calls made
     * while another follow or unfollow is pending do nothing.
     */
    protected void unfollow(final int position, final View v) {
        if (!mIsLoading) {
            mIsLoading = true;
            final User mMe = Auth.getUser();
            final JSONObject follow = (JSONObject) getItem(position);
            if (follow != null) {
                AsyncTask<String, Integer, Boolean> task = new AsyncTask<String, Integer, Boolean>() {
                    // Set in doInBackground and read in onPostExecute, which AsyncTask runs
                    // afterwards on the main thread, so updateItem sees the same id the request
                    // used.
                    int receiver_id = 0;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }

                    @Override
                    protected Boolean doInBackground(String... params) {
                        int my_id = mMe.getId();
                        try {
                            receiver_id = follow.getInt("receiver_id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // An id that couldn't be read stays 0, and the task returns false without
                        // calling the server.
                        if (receiver_id > 0) {
                            return UserController.unfollow(my_id, receiver_id);
                        } else {
                            return false;
                        }
                    }

                    @Override
                    protected void onProgressUpdate(Integer... progress) {
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        // On false only the loading flag is cleared; the button and the row keep
                        // their current followed state.
                        if (result) {
                            try {
                                String msg = mContext.getResources().getString(R.string.msg_user_unfollowed);
                                msg = String.format(msg, follow.getString("nickname"));
                                MDialog.alert(mContext, msg);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            Button b = (Button) v;
                            Drawable d = mContext.getResources().getDrawable(R.drawable.ic_follow);
                            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                            b.setText("팔로우");
                            b.setCompoundDrawables(null, d, null, null);
                            JSONObject n = null;
                            try {
                                // The row is copied by parsing its JSON text, so the stored object
                                // is replaced rather than edited in place. If parsing fails, n
                                // stays null and the list is left unchanged.
                                n = new JSONObject(follow.toString());
                                n.put("followed", 0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (n != null) {
                                updateItem(receiver_id, n);
                            }
                        }
                        mIsLoading = false;
                    }

                    @Override
                    protected void onCancelled() {
                        super.onCancelled();
                        mIsLoading = false;
                    }
                };
                // From Honeycomb on, execute() queues tasks on one serial thread, so the pool
                // executor is chosen so that this request does not wait behind other AsyncTasks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    task.execute();
                }
            }
        }
    }

    /**
     * Mirror of unfollow: it calls UserController.follow, shows the followed message, redraws v as
     * an unfollow button and stores a copy of the row with followed set to 1.
     */
    protected void follow(final int position, final View v) {
        if (!mIsLoading) {
            mIsLoading = true;

            final User mMe = Auth.getUser();
            final JSONObject follow = (JSONObject) getItem(position);
            if (follow != null) {
                AsyncTask<String, Integer, Boolean> task = new AsyncTask<String, Integer, Boolean>() {
                    int receiver_id = 0;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }

                    @Override
                    protected Boolean doInBackground(String... params) {
                        int my_id = mMe.getId();
                        try {
                            receiver_id = follow.getInt("receiver_id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Same guard as in unfollow: an unread id leaves 0 and no request is sent.
                        if (receiver_id > 0) {
                            return UserController.follow(my_id, receiver_id);
                        } else {
                            return false;
                        }
                    }

                    @Override
                    protected void onProgressUpdate(Integer... progress) {
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        if (result) {
                            try {
                                String msg = mContext.getResources().getString(R.string.msg_user_followed);
                                msg = String.format(msg, follow.getString("nickname"));
                                MDialog.alert(mContext, msg);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            Button b = (Button) v;
                            Drawable d = mContext.getResources().getDrawable(R.drawable.ic_unfollow);
                            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                            b.setText("언팔로우");
                            b.setCompoundDrawables(null, d, null, null);

                            JSONObject n = null;
                            try {
                                n = new JSONObject(follow.toString());
                                n.put("followed", 1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (n != null) {
                                updateItem(receiver_id, n);
                            }
                        }
                        mIsLoading = false;
                    }

                    @Override
                    protected void onCancelled() {
                        super.onCancelled();
                        mIsLoading = false;
                    }
                };
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    task.execute();
                }
            }
        }
    }
}
