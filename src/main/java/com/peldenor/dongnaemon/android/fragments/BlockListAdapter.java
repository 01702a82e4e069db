/*
 * Shows the current user's blocked users in a list, one row per JSON object, and lets each row be
 * blocked or unblocked in place. update stores the array, and turns a null or empty one into a
 * single placeholder object of type "empty", so the list always has at least one row.
 * getItemViewType and getView pick the placeholder layout or the user layout for each row. A user
 * row binds the avatar, the nickname and a toggle button. Its click runs an AsyncTask that calls
 * block or unblock, then writes the new state back into that row's JSON object.
 */
package com.peldenor.dongnaemon.android.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.peldenor.android.ui.SquareImageView;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.controller.UserController;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.util.ImageUtils;
import com.peldenor.util.dialog.MDialog;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlockListAdapter extends BaseAdapter{
    private static final String TAG = "BlockListAdapter";

    private Context mContext;
    /**
     * Null until update is first called, and getCount returns 0 until then.
     */
    private JSONArray mLobbyList;

    public BlockListAdapter(Context c) {
        mContext = c;
    }

    /**
     * Example: update(null) or update of an empty array leaves [{"type":"empty"}], so getCount
     * returns 1. Nothing here notifies the list; the fragment in this code sets a fresh adapter
     * after each update.
     */
    public void update(JSONArray list) {
        mLobbyList = list;
        if(list == null || list.length() == 0) {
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

    @Override
    public Object getItem(int position) {
        // Returns null when there is no data yet, or when JSONArray.get throws, as it does for an
        // index past the end; the exception is only logged.
        Object o = null;
        if(mLobbyList != null) {
            try {
                o = mLobbyList.get(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return o;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so no row can be told apart by its id.
        return 0;
    }

    // The placeholder and the user rows use different layouts, so the list recycles each kind apart.
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 1 for the placeholder and 0 for a user row, inside the 0..1 range that
        // getViewTypeCount allows. The cast assumes every element is a JSONObject.
        return "empty".equalsIgnoreCase(((JSONObject) getItem(position)).optString("type")) ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        View row = convertView;
        final JSONObject topic = (JSONObject)getItem(position);
        try {
            // Because the view types keep the two layouts apart, any convertView passed here
            // already has the layout this branch needs, so it is inflated only when null.
            if(topic.has("type") &&
                    topic.getString("type") != null && topic.getString("type").equalsIgnoreCase("empty")) {
                if (row == null) {
                    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row = inflater.inflate(R.layout.block_list_empty, parent, false);
                }
            } else {
                if (row == null) {
                    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row = inflater.inflate(R.layout.block_list_item, parent, false);
                }

                SquareImageView userIcon = (SquareImageView) row.findViewById(R.id.block_list_item_usericon);
                TextView userName = (TextView) row.findViewById(R.id.block_list_item_username);
                Button block = (Button) row.findViewById(R.id.block_list_item_btn_block);

                // getInt and getString throw JSONException when id, nickname or img_src is
                // missing; the catch below then returns the row bound only as far as it got.
                final int userId = topic.getInt("id");
                final String userNick = topic.getString("nickname");
                String img_src = topic.getString("img_src");
                // An avatar path is shrunk to its thumbnail. With no path the placeholder drawable
                // is loaded, at the same 100x100 center crop, so both cases fill the icon alike.
                if (img_src != null && !TextUtils.isEmpty(img_src)) {
                    String img_thumb = ImageUtils.getProfileThumbnail(img_src);
                    Picasso.with(parent.getContext())
                            .load(img_thumb).resize(100, 100)
                            .centerCrop()
                            .placeholder(R.drawable.user_placeholder)
                            .into(userIcon);
                } else {
                    Picasso.with(parent.getContext())
                            .load(R.drawable.user_placeholder).resize(100, 100)
                            .centerCrop()
                            .into(userIcon);
                }
                userName.setText(userNick);
                // Set on every bind from this user's state, or a recycled row would keep the last
                // user's label.
                block.setText(topic.optBoolean("unblocked") ? "차단" : "차단 해제");

                // A new listener is set on each bind and replaces the one before it. It captures
                // this row's topic, userId and userNick, so a recycled button acts on the user it
                // shows now.
                block.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        AsyncTask<String, Integer, Boolean> task = new AsyncTask<String, Integer, Boolean>() {
                            // Records which call ran, so onPostExecute can set the opposite label
                            // and pick the matching message.
                            boolean block = false;
                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                            }

                            @Override
                            protected Boolean doInBackground(String... params) {
                                Button b = (Button)v;
                                // The action follows the button's text at the time of the click,
                                // not the JSON data. Label "차단" calls block, and any other label
                                // calls unblock.
                                if(b.getText().toString().equals("차단")) {
                                    block = true;
                                    return UserController.block(Auth.getUser().getId(), userId);
                                } else {
                                    block = false;
                                    return UserController.unblock(Auth.getUser().getId(), userId);
                                }
                            }

                            @Override
                            protected void onProgressUpdate(Integer... progress) {
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                // Only a call the server accepted swaps the label and shows a
                                // message.
                                if(result) {
                                    Button b = (Button) v;
                                    String msg;
                                    // Kept in the row's data, so the row shows it when bound again.
                                    try {
                                        // Example: a block call leaves block true, so "unblocked"
                                        // is stored as false, which matches the label "차단 해제" set
                                        // just below when the row is bound again.
                                        topic.put("unblocked", !block);
                                    } catch (JSONException e) {
                                    }
                                    if(!block) {
                                        b.setText("차단");
                                        msg = mContext.getResources().getString(R.string.msg_user_unblocked);
                                        // The message resource is a format string filled with the
                                        // user's nickname.
                                        msg = String.format(msg, userNick);
                                        MDialog.alert(parent.getContext(), msg);
                                    } else {
                                        b.setText("차단 해제");
                                        msg = mContext.getResources().getString(R.string.msg_user_blocked);
                                        msg = String.format(msg, userNick);
                                        MDialog.alert(parent.getContext(), msg);
                                    }
                                }
                            }

                            @Override
                            protected void onCancelled() {
                                super.onCancelled();
                            }
                        };
                        // Runs with no arguments, because doInBackground ignores its params.
                        task.execute();
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return row;
    }
}
