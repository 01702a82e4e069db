/*
 * Backs a grid of user cells with a JSONArray of user objects. The array grows through update, is
 * emptied by clear and is patched in place by setItem. getView reuses cells through a ViewHolder
 * that also serves as Picasso's load target, and sets the SquareImageView's following, friend and
 * auction flags from 0/1 fields. It then loads a 200x200 center-cropped thumbnail and fills in a
 * distance label and an online indicator. Tapping a cell opens that user's profile through
 * MainActivity when signed in and shows a login dialog otherwise; holding a finger down tints the
 * image. getItemPosition finds a cell by "user_id", for example so setItem can replace it.
 */
package com.peldenor.dongnaemon.android.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldenor.android.ui.SquareImageView;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.MainActivity;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.dongnaemon.android.model.User;
import com.peldenor.util.ImageUtils;
import com.peldenor.util.dialog.MDialog;
import com.peldenor.util.geo.LocationFinder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainGridAdapter extends BaseAdapter {
    private static final String TAG = "MainGridAdapter";
    /**
     * Used to inflate cells and show the login dialog, and cast to MainActivity in openProfile, so
     * it must be that activity.
     */
    private Context mContext;
    /**
     * Each entry is expected to be a JSONObject. getView stops binding a cell whose entry isn't
     * one.
     */
    private JSONArray mLobbyList;

    public MainGridAdapter(Context c) {
        mContext = c;
        mLobbyList = new JSONArray();
    }

    /**
     * Appends each element after the existing entries in order and keeps duplicates. A null or
     * empty list changes nothing. An element that can't be read is skipped, and the rest are still
     * added.
     */
    public void update(JSONArray list) {
        if (list != null && list.length() > 0) {
            for (int i = 0, length = list.length(); i < length; ++i) {
                try {
                    mLobbyList.put(list.get(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public int getCount() {
        return (mLobbyList != null) ? mLobbyList.length() : 0;
    }

    /**
     * Swapping in a fresh array drops every entry, so getCount returns 0 afterwards.
     */
    public void clear() {
        mLobbyList = null;
        mLobbyList = new JSONArray();
    }

    @Override
    public Object getItem(int position) {
        // org.json's get throws for an out-of-range index or a null entry, so both cases return
        // null here.
        Object o = null;
        if (mLobbyList != null) {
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
        // Every row reports id 0, so item ids can't tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        final ViewHolder viewHolder;
        // Only a brand-new cell is inflated and given a holder through setTag. A recycled cell
        // gets its holder back from the tag, so the view lookups happen once per cell.
        if (itemView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            itemView = inflater.inflate(R.layout.grid_item, parent, false);

            viewHolder = new ViewHolder();

            viewHolder.imageView = (SquareImageView) itemView.findViewById(R.id.grid_item_image);
            viewHolder.gridDistance = (TextView) itemView.findViewById(R.id.grid_item_distance);
            viewHolder.indicator = (ImageView) itemView.findViewById(R.id.grid_item_indicator);

            itemView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) itemView.getTag();
        }

        // A JSONException here skips every later binding step. A missing "img_src" is read as
        // empty and shows the placeholder.
        try {
            final JSONObject item = mLobbyList.getJSONObject(position);
            final User u = new User(item);

            //칼럼 이미지에 "is_following" 과 "is_friend" 상태를 설정한다.
            viewHolder.imageView = (SquareImageView) itemView.findViewById(R.id.grid_item_image);
            // Each flag is reset to false before it is tested, because a recycled cell may still
            // carry true from the row it showed before.
            viewHolder.imageView.isFollowing = false;
            if(item.has("is_following") && item.getInt("is_following")==1){
                viewHolder.imageView.isFollowing = true;
            }
            viewHolder.imageView.isFriend = false;
            if(item.has("is_friend") && item.getInt("is_friend")==1){
                viewHolder.imageView.isFriend = true;
            }
            //경매참여가능 아이템.
            viewHolder.imageView.isAuction = false;
            if(item.has("is_auction") && item.getInt("is_auction")==1){
                viewHolder.imageView.isAuction = true;
            }



            //유저이미지
            String img_src = item.optString("img_src");
            // The thumbnail URL is derived from img_src by ImageUtils, then resized to 200x200 and
            // center-cropped.
            if (img_src != null && !TextUtils.isEmpty(img_src)) {
                String img_thumb = ImageUtils.getProfileThumbnail(img_src);
                Picasso.with(parent.getContext()).load(img_thumb)
                        .resize(200, 200)
                        .centerCrop()
                        .placeholder(R.drawable.user_placeholder)
                        .into(viewHolder);
            } else {
                // Loaded into the holder too, so it replaces a recycled cell's pending photo.
                Picasso.with(parent.getContext()).load(R.drawable.user_placeholder).into(viewHolder);
            }

            // Reattached on every bind, so the listener captures this row's item. "id" is read at
            // tap time, and a missing id is only printed.
            viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(Auth.isLogin()) {
                        try {
                            //프로필로 넘어감.

                            openProfile(item.getInt("id"));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        MDialog.login(mContext);
                    }

                }
            });

            // Returning false leaves the touch unconsumed, so the click listener still fires. UP
            // and CANCEL both clear the tint, so a cancelled gesture doesn't leave the image
            // darkened.
            viewHolder.imageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            ImageView view = (ImageView) v;
                            //overlay is black with transparency of 0x33 (51)
                            if (view != null) {
                                Drawable d = view.getDrawable();
                                if (d != null) {
                                    d.setColorFilter(0x33000000, PorterDuff.Mode.SRC_ATOP);
                                    view.invalidate();
                                }
                            }
                            break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            ImageView view2 = (ImageView) v;
                            //clear the overlay
                            if (view2 != null) {
                                Drawable d = view2.getDrawable();
                                if (d != null) {
                                    d.clearColorFilter();
                                    view2.invalidate();
                                }
                            }
                            break;
                        }
                    }
                    return false;
                }
            });


            if (viewHolder.gridDistance != null) {
                // The viewer's position is tried in order: own coordinates, then town coordinates,
                // then the device's last location, then a fixed point. Any value of 0 or below
                // counts as missing. For example, own coordinates of (0, 127.0) fall through to
                // the town pair.
                double sourceLatitude = 0, sourceLongitude = 0;
                double targetLatitude = 0, targetLongitude = 0;
                if (Auth.isLogin()) {
                    User user = Auth.getUser();
                    if (user != null) {
                        sourceLatitude = user.getLatitude();
                        sourceLongitude = user.getLongitude();
                    }
                    if (user != null && (sourceLatitude <= 0 || sourceLongitude <= 0)) {
                        sourceLatitude = user.getTownLatitude();
                        sourceLongitude = user.getTownLongitude();
                    }
                }

                // Reached when the user is not signed in, or when both of the user's pairs were
                // unusable.
                if (sourceLatitude <= 0 || sourceLongitude <= 0) {
                    Location l = LocationFinder.getLastLocation();
                    if (l != null) {
                        sourceLatitude = l.getLatitude();
                        sourceLongitude = l.getLongitude();
                    }
                }

                // Final fallback, computed as 37566534 / 1000000d = 37.566534 and 126977971 /
                // 1000000d = 126.977971.
                if (sourceLatitude <= 0 || sourceLongitude <= 0) {
                    sourceLatitude = 37566534 / 1000000d;
                    sourceLongitude = 126977971 / 1000000d;
                }


                // The target row has only one fallback, to its town pair. If that pair is also 0
                // or below, it is still used as it is.
                if (u != null) {
                    targetLatitude = u.getLatitude();
                    targetLongitude = u.getLongitude();
                    if (targetLatitude <= 0 || targetLongitude <= 0) {
                        targetLatitude = u.getTownLatitude();
                        targetLongitude = u.getTownLongitude();
                    }
                }

                // The raw distance from getDistance is turned into label text by
                // getRelativeDistance.
                String distanceStr = LocationFinder.getRelativeDistance(LocationFinder.getDistance(sourceLatitude, sourceLongitude, targetLatitude, targetLongitude));
                viewHolder.gridDistance.setText(distanceStr);
            }

            // GONE removes the indicator from layout rather than just hiding it, and both branches
            // run on every bind, so a recycled cell never keeps a stale indicator.
            if(u.isLogin()) {
                //로그인중이면 표시.
                viewHolder.indicator.setVisibility(View.VISIBLE);

            } else {
                //아니면 표시하지 않음.
                viewHolder.indicator.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return itemView;
    }

    /**
     * Precondition: mContext must be a MainActivity, or the cast throws.
     */
    protected void openProfile(int id) {

        ((MainActivity)mContext).openProfileFragment(id);
    }

    /**
     * Matches on "user_id", while the click handler uses "id". Returns -1 when nothing matches.
     */
    public int getItemPosition(int userId) {
        // Returns the first match in array order. optInt yields 0 for a missing "user_id", so
        // searching for 0 matches the first entry without one. Unreadable entries are skipped.
        for (int i = 0, length = mLobbyList.length(); i < length; ++i) {
            JSONObject obj = null;
            try {
                obj = mLobbyList.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (obj != null) {
                int user_id = obj.optInt("user_id");
                if (user_id == userId) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Reachable through its cell's tag, so the holder lives as long as the cell it loads into.
     * onBitmapFailed does nothing, so a failed load leaves the drawable set by onPrepareLoad.
     */
    static class ViewHolder implements Target {
        SquareImageView imageView;
        TextView gridDistance;
        ImageView indicator;
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // The decoded bitmap replaces the placeholder set in onPrepareLoad.
            imageView.setImageBitmap(bitmap);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            imageView.setImageDrawable(placeHolderDrawable);
        }
    }

    /**
     * Replaces the entry at that position in place. A position at or past the end grows the array
     * and fills any gap with null entries.
     */
    public void setItem(int profilePosition, JSONObject obj) {
        try {
            mLobbyList.put(profilePosition, obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
