/*
 * Backs a ListView of alarms. update either takes the given list or replaces the contents with one
 * placeholder Alarm marked empty, and the placeholder gets its own row layout and view type. An
 * alarm row shows the sender's thumbnail, the body text, a relative timestamp and an unread
 * background. FOLLOW alarms also get a button that switches between follow and unfollow. Tapping a
 * row hands the alarm to MainActivity.handleAlarm, marks it read locally and on the server, and
 * redraws the list. follow and unfollow share the mIsLoading flag, so one request runs at a time.
 * On success each flips the button, writes is_following into the alarm's JSON data and marks the
 * alarm read.
 */
package com.peldenor.dongnaemon.android.fragments;

import android.content.Context;
import android.graphics.Color;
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
import com.peldenor.dongnaemon.android.controller.AlarmController;
import com.peldenor.dongnaemon.android.controller.UserController;
import com.peldenor.dongnaemon.android.model.Alarm;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.dongnaemon.android.model.User;
import com.peldenor.util.DateConverter;
import com.peldenor.util.ImageUtils;
import com.peldenor.util.dialog.MDialog;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmListAdapter extends BaseAdapter {

    static private final String TAG = "AlarmListAdapter";

    /**
     * Either the caller's list or a one-item list holding the placeholder.
     */
    private List<Alarm> mList;
    /**
     * Used to inflate rows and load resources. Row clicks cast it to MainActivity, so the adapter
     * must be built with that activity.
     */
    private Context mContext;
    private String mGroup;
    /**
     * Shared by follow and unfollow. A click while a request is running is ignored until
     * onPostExecute or onCancelled clears the flag.
     */
    private boolean mIsLoading = false;

    public AlarmListAdapter(Context c) {
        mList = new ArrayList<>();
        mContext = c;
        mGroup = "ALARM";
    }

    public AlarmListAdapter(Context c, String group) {
        mList = new ArrayList<>();
        mContext = c;
        mGroup = group;
    }

    /**
     * Example: passing null or an empty list leaves exactly one placeholder, so getCount returns 1
     * and the empty layout is drawn.
     */
    public void update(List<Alarm> topicList) {
        if (topicList == null || topicList.size() == 0) {
            // Clearing in place means that, if mList is still the list an earlier update supplied,
            // that list is emptied as well.
            mList.clear();
            Alarm tmp = new Alarm();
            tmp.setEmpty();
            mList.add(tmp);
        } else {
            // The reference is stored, not copied, so setItem writes into the caller's list.
            mList = topicList;
        }
    }

    @Override
    public int getCount() {
        return mList != null ? mList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mList != null ? mList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    // The placeholder and the alarm rows use different layouts, so the list recycles each kind apart.
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // View type 1 is the placeholder and 0 is a normal alarm. This matches the two types
        // declared above.
        return ((Alarm) getItem(position)).isEmpty() ? 1 : 0;
    }

    public void setItem(int position, Alarm item) {
        if (mList != null) {
            mList.set(position, item);
        }
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {

        final Alarm topic = (Alarm) getItem(position);
        // Because of the separate view types, a recycled row passed in here always has the layout
        // that matches this item.
        if (topic.isEmpty()) {
            if (row == null) {
                LayoutInflater inflater =
                        (LayoutInflater) mContext
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.alarm_list_empty, parent, false);
            }
        } else {
            if (row == null) {
                LayoutInflater inflater =
                        (LayoutInflater) mContext
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.alarm_list_item, parent, false);
            }

            final SquareImageView userIcon = (SquareImageView) row.findViewById(R.id.alarm_list_usericon);
            final TextView alarmText = (TextView) row.findViewById(R.id.alarm_list_text);
            final TextView alarmTimestamp = (TextView) row.findViewById(R.id.alarm_list_timestamp);

            String img_src = topic.getImgSrc();

            // Alarms without a sender image fall back to the local placeholder at the same 100x100
            // crop.
            if (img_src == null || TextUtils.isEmpty(img_src)) {
                Picasso.with(parent.getContext()).load(R.drawable.user_placeholder)
                        .resize(100, 100).centerCrop()
                        .into(userIcon);
            } else {
                // The stored image source is turned into a thumbnail URL, and the placeholder
                // shows while it loads.
                String img_thumb = ImageUtils.getProfileThumbnail(img_src);
                Picasso.with(parent.getContext()).load(img_thumb)
                        .resize(100, 100).centerCrop()
                        .placeholder(R.drawable.user_placeholder)
                        .into(userIcon);
            }

            alarmText.setText(topic.getBodyString(mContext));
            alarmTimestamp.setText(DateConverter.timestampToRelativeString(mContext, topic.getCreatedAt()));

            // The background is set in both branches because a recycled row may still carry the
            // colour of the alarm it showed before.
            if( topic.isRead() ){
                row.setBackgroundColor(Color.WHITE);
            } else{
                row.setBackgroundColor(mContext.getResources().getColor(R.color.ui_unread));
            }

            final Button btn_follow = (Button) row.findViewById(R.id.alarm_list_btn_follow);
            // Only FOLLOW alarms show the button. Other alarms hide it explicitly, again because
            // recycled rows may have shown it.
            if( topic.getType().equals("FOLLOW") ) {
                btn_follow.setVisibility(View.VISIBLE);
                // A missing is_following key counts as not following, so the button offers Follow.
                boolean is_following = topic.getData().optBoolean("is_following", false);
                if( is_following ){
                    setUnfollow(position, btn_follow);
                } else{
                    setFollow(position, btn_follow);
                }
            } else{
                btn_follow.setVisibility(View.GONE);
            }

            // A new listener is set on each bind so that it captures this row's alarm, not the one
            // the recycled row showed before.
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (Auth.isLogin()) {
                        ((MainActivity) mContext).handleAlarm(topic);
                        // The alarm is marked read locally before the server call and the redraw,
                        // so the unread colour disappears at once whatever the request returns.
                        topic.setRead(true);
                        AlarmController.read(topic.getId());
                        notifyDataSetChanged();
                    } else {
                        MDialog.login(mContext);
                    }
                }
            });
        }

        return row;
    }

    protected void follow(final int position, final View v) {
        if(!mIsLoading) {
            mIsLoading = true;
            // Read when the click happens. doInBackground then uses its id as the follower.
            final User mMe = Auth.getUser();

            AsyncTask<String, Integer, Boolean> task = new AsyncTask<String, Integer, Boolean>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected Boolean doInBackground(String... args) {
                    // The item is looked up by position when the task runs in the background, not
                    // when the button was clicked.
                    Alarm topic = (Alarm) getItem(position);
                    int my_id = mMe.getId();
                    // The alarm's sender is the user to follow. A sender id of 0 or less makes the
                    // task return false with no request made.
                    int receiver_id = topic.getSenderId();

                    if (receiver_id > 0) {
                        return UserController.follow(my_id, receiver_id);
                    } else {
                        return false;
                    }
                }

                @Override
                protected void onProgressUpdate(Integer... values) {
                    // this method is executed in UI thread
                    // you can update progress bar or text view here
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // Only a successful follow changes the row. On false, the button and data stay
                    // as they were.
                    if (result == true) {
                        Alarm topic = (Alarm) getItem(position);
                        JSONObject data = topic.getData();
                        String msg = mContext.getResources().getString(R.string.msg_user_followed);
                        msg = String.format(msg, topic.getSenderName());
                        MDialog.alert(mContext, msg);

                        // The same button switches to Unfollow, so the next click calls unfollow.
                        setUnfollow(position, (Button) v);

                        try {
                            // Storing the new state in the alarm's data makes a later getView draw
                            // Unfollow again instead of reverting.
                            data.put("is_following", true);
                        } catch (JSONException e) {

                        }
                        topic.setData(data);
                        topic.setRead(true);
                        setItem(position, topic);

                        AlarmController.read(topic.getId());
                    }
                    // Cleared after both success and failure, so the next click can start a new
                    // request.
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

    /**
     * Same flow as follow in reverse: it calls UserController.unfollow, switches the button back
     * to Follow and stores is_following as false.
     */
    protected void unfollow(final int position, final View v) {
        if(!mIsLoading) {
            mIsLoading = true;
            final User mMe = Auth.getUser();

            AsyncTask<String, Integer, Boolean> task = new AsyncTask<String, Integer, Boolean>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected Boolean doInBackground(String... args) {
                    Alarm topic = (Alarm) getItem(position);
                    int my_id = mMe.getId();
                    int receiver_id = topic.getSenderId();

                    if (receiver_id > 0) {
                        return UserController.unfollow(my_id, receiver_id);
                    } else {
                        return false;
                    }
                }

                @Override
                protected void onProgressUpdate(Integer... values) {
                    // this method is executed in UI thread
                    // you can update progress bar or text view here
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (result == true) {
                        Alarm topic = (Alarm) getItem(position);
                        JSONObject data = topic.getData();
                        String msg = mContext.getResources().getString(R.string.msg_user_unfollowed);
                        msg = String.format(msg, topic.getSenderName());
                        MDialog.alert(mContext, msg);

                        setFollow(position, (Button) v);

                        try {
                            data.put("is_following", false);
                        } catch (JSONException e) {

                        }
                        topic.setData(data);
                        topic.setRead(true);
                        setItem(position, topic);
                        // Mirrors follow: the alarm is marked read on the server once the unfollow
                        // succeeds.
                        AlarmController.read(topic.getId());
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

    /**
     * Turns the button into a Follow action with its label and an icon above the text, and returns
     * the same button.
     */
    private Button setFollow(final int position, Button v){
        Drawable d = mContext.getResources().getDrawable(R.drawable.ic_follow);
        // setCompoundDrawables draws nothing unless bounds are set, so the bounds take the icon's
        // own size.
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        v.setText(mContext.getString(R.string.action_follow));
        v.setCompoundDrawables(null, d, null, null);
        // Setting the listener replaces the earlier one, so the button performs only the action it
        // currently shows.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                follow(position, v);
            }
        });

        return v;
    }

    /**
     * Counterpart of setFollow: it shows the Unfollow label and icon, and a click calls unfollow
     * for the same position.
     */
    private Button setUnfollow(final int position, Button v){
        Drawable d = mContext.getResources().getDrawable(R.drawable.ic_unfollow);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        v.setText(mContext.getString(R.string.action_unfollow));
        v.setCompoundDrawables(null, d, null, null);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unfollow(position, v);
            }
        });

        return v;
    }
}
