/*
 * Backs a ListView with a growing list of Moim objects. The update overloads append parsed or
 * given items, and setItem, addItem and removeItem edit single entries with bounds checks. getView
 * binds each row's title, date, town, attendee and comment counts, discount label and photo, greys
 * out past items, and records the row's moim id by position in mIdList. getItemPosition searches
 * that record, so an id can only be found after its row has been drawn. Row taps open the detail
 * screen when logged in, or a login dialog otherwise.
 */
package com.peldenor.dongnaemon.android.fragments;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.MainActivity;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.dongnaemon.android.model.Moim;
import com.peldenor.util.DateConverter;
import com.peldenor.util.dialog.MDialog;
import com.peldenor.util.picasso.transformations.GrayScaleTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoimListAdapter extends BaseAdapter {

    private static final String TAG = "MoimListAdapter";

    private Context mContext;

    /**
     * Maps a list position to the moim id last bound there; it is written only in getView.
     */
    private SparseIntArray mIdList;
    private ArrayList<Moim> mLobbyList;

    public MoimListAdapter(Context c) {
        mContext = c;
        mLobbyList = new ArrayList<Moim>();
        mIdList = new SparseIntArray();
    }


    /**
     * Appends rather than replaces, so repeated calls add up; call clear first to start over. An
     * element whose get throws JSONException is skipped after its stack trace is printed. A null
     * or empty array adds nothing.
     */
    public void update(JSONArray list) {
        if (list != null) {
            int length = list.length();
            if (length > 0) {
                ArrayList<Moim> tmp_list = new ArrayList<Moim>();
                for (int i = 0; i < length; i++) {
                    JSONObject obj = null;
                    try {
                        obj = (JSONObject) list.get(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (obj != null) {
                        Moim tmp_moim = new Moim(obj);
                        tmp_list.add(tmp_moim);
                    }
                }
                if (tmp_list.size() > 0) {
                    mLobbyList.addAll(tmp_list);
                }
            }
        }
    }

    /**
     * Also appends. The argument must not be null, since ArrayList.addAll throws on a null
     * collection; MoimScrollViewBuilder.updateList checks this before calling.
     */
    public void update(ArrayList<Moim> list) {
        mLobbyList.addAll(list);
    }

    public void clear() {
        mLobbyList.clear();
    }

    @Override
    public int getCount() {
        return mLobbyList != null ? mLobbyList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null instead of throwing outside 0 to size-1, which lets getItemId return 0 for
        // an out-of-range position.
        return (mLobbyList != null && position < mLobbyList.size() && position >= 0) ? mLobbyList.get(position) : null;
    }

    public void setItem(int position, Moim moim) {
        if (mLobbyList != null && position < mLobbyList.size() && position >= 0)
            mLobbyList.set(position, moim);
    }

    public void addItem(Moim moim) {
        if (mLobbyList != null) {
            mLobbyList.add(moim);
        }
    }

    public void removeItem(int position) {
        if (mLobbyList != null && position < mLobbyList.size() && position >= 0) {
            mLobbyList.remove(position);
        }
    }

    @Override
    public long getItemId(int position) {
        Moim moim = (Moim) getItem(position);
        return moim != null ? moim.getId() : 0;
    }

    /**
     * Returns the SparseIntArray index of the first entry whose value is id, or -1 if no bound row
     * held that id. Callers treat a negative result as not found.
     */
    public int getItemPosition(int id) {
        return mIdList.indexOfValue(id);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // This setup runs only for newly inflated rows. The image request and click listener set
        // here are replaced on every bind below, since Picasso cancels an earlier request into the
        // same ImageView when a new one starts.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.moim_list_item, parent, false);

            ImageView photo = (ImageView) row.findViewById(R.id.moim_list_item_photo);
            Picasso.with(parent.getContext()).cancelRequest(photo);

            Picasso.with(parent.getContext())
                    .load("http://cdn.example/moim/moim_img1.jpg.50x50xCROP.jpg")
                    .into(photo);

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) mContext).openMoimDetailFragment(0);
                }
            });
        }


        final Moim moim = (Moim) getItem(position);
        // The id is copied into a final local so the click listener keeps the id from this bind.
        final int id = moim.getId();
        mIdList.put(position, moim.getId());

        //이미 끝난 모임에 대한 표시
        boolean isPassed = false;
        // The meet time and the current timestamp are compared as strings; a meet time that sorts
        // lower marks the item as passed.
        String nowTimestamp = DateConverter.getTimestamp();
        if (moim.getMeetAt().compareTo(nowTimestamp) < 0) {
            isPassed = true;
        }

        String meetAt = DateConverter.timestampToFormat(moim.getMeetAt(), "MM/dd (EEE)");

        TextView txtDiscount = (TextView) row.findViewById(R.id.moim_list_item_txt_rate);

        // Both branches set visibility because rows are recycled; without the else branch, a row
        // reused from a store item would keep its label. A discount of 20 shows "20%", and 0 or
        // below shows FREE.
        if (moim.getStoreId() > 0) { // 매장 모임일경우
            txtDiscount.setVisibility(View.VISIBLE);
            // 할인율이 0일경우만 올프리 표시
            String rateString = "FREE";
            if (moim.getDiscount() > 0)
                rateString = String.valueOf(moim.getDiscount()) + "%";
            txtDiscount.setText(rateString);
        } else { // 매장 모임이 아닐경우 할인율은 표시 안함.
            txtDiscount.setVisibility(View.GONE);
        }

        ((TextView) row.findViewById(R.id.moim_list_item_txt_cnt_attendee)).setText(moim.getCntAttendee() + " / " + moim.getMaxAttendee());
        ((TextView) row.findViewById(R.id.moim_list_item_txt_cnt_comment)).setText(moim.getCntComment() + "");
        ((TextView) row.findViewById(R.id.moim_list_item_txt_datetime)).setText(meetAt);
        ((TextView) row.findViewById(R.id.moim_list_item_txt_location)).setText(moim.getTown());
        final TextView txtTitle = (TextView) row.findViewById(R.id.moim_list_item_txt_title);
        txtTitle.setText(moim.getTitle());

        ImageView photo = (ImageView) row.findViewById(R.id.moim_list_item_photo);
        // The request is built first so the grayscale transform can be added before into starts
        // it. A fixed suffix is appended to the img1 path.
        RequestCreator currentRequest = Picasso.with(parent.getContext())
                .load(moim.getImg1() + ".160x160xCROP.jpg");

        //끝난 모임일 경우 컬러를 변경함.
        if (isPassed) {
            // The colour is set in both branches for the same recycling reason as the discount
            // label, so a reused grey row turns black again.
            txtTitle.setTextColor(mContext.getResources().getColor(R.color.darkgray));
            currentRequest.transform(new GrayScaleTransformation(Picasso.with(parent.getContext())));
        } else {
            txtTitle.setTextColor(mContext.getResources().getColor(R.color.black));
        }

        currentRequest.into(photo);

        // Replaces the listener from the inflate branch and captures the id from this bind.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Auth.isLogin()) {
                    ((MainActivity) mContext).openMoimDetailFragment(id);
                } else {
                    MDialog.login(mContext);
                }
            }
        });
        return row;
    }
}
