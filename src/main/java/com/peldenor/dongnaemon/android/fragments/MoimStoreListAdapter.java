/*
 * Backs a ListView of stores. update turns a JSONArray into MoimStore objects and appends them, so
 * repeated calls add up page after page until clear is called; the caller then calls
 * notifyDataSetChanged. getView binds each row's title, town and thumbnail. A row click opens the
 * store detail through the host activity chosen by mType, so setType must be called first and
 * mContext must be that activity.
 */
package com.peldenor.dongnaemon.android.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.MainActivity;
import com.peldenor.dongnaemon.android.activity.StorePickerActivity;
import com.peldenor.dongnaemon.android.model.MoimStore;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoimStoreListAdapter extends BaseAdapter {

    // Constants ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    private final static String TAG = "MoimStoreListAdapter";

    // Variables ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    private ArrayList<MoimStore> mMoimStores = null;
    /**
     * Used to inflate rows and, after a cast, as the host activity when a row is clicked.
     */
    private Context mContext = null;
    /**
     * Compared with MoimStoreListFragment's mode constants on a row click; a value matching
     * neither makes the click do nothing.
     */
    private String mType;

    // Constructor ++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    public MoimStoreListAdapter(Context context)
    {
        mContext = context;
        mMoimStores = new ArrayList<MoimStore>();
    }

    /**
     * Public Function +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
     */

    public void update(JSONArray list) {
        // A null array leaves the list unchanged.
        if(list == null) return;

        int length = list.length();
        if(length > 0) {
            ArrayList<MoimStore> tmp_list = new ArrayList<MoimStore>();
            tmp_list.clear();
            for(int i = 0; i < length; i++) {
                // If get throws JSONException, the trace is printed and obj stays null, so that
                // index is skipped.
                JSONObject obj = null;
                try {
                    obj = (JSONObject) list.get(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (obj != null) {
                    MoimStore tmp_store = new MoimStore(obj);
                    tmp_list.add(tmp_store);
                }
            }
            // New stores go after the existing ones and nothing is deduplicated, so loading the
            // same page twice shows its stores twice.
            if(tmp_list.size() > 0) mMoimStores.addAll(tmp_list);
        }
    }

    public void update(ArrayList<MoimStore> list) {
        // Appends the given stores as they are, after any already held.
        mMoimStores.addAll(list);
    }

    public void clear() {
        mMoimStores.clear();
    }

    @Override
    public int getCount() {
        return mMoimStores != null ? mMoimStores.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions return null instead of throwing.
        return ((mMoimStores == null  || position >= mMoimStores.size() || position < 0) ? null : mMoimStores.get(position));
    }

    public void setItem(int position, MoimStore store) {
        // Positions outside the current list are ignored.
        if(mMoimStores != null && position < mMoimStores.size() && position >= 0) {
            mMoimStores.set(position, store);
        }
    }

    public void addItem(MoimStore store) {
        if(mMoimStores != null) {
            mMoimStores.add(store);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;

        // Reuses the recycled row when the ListView supplies one and inflates only new rows.
        if(row == null) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.moim_store_list_item, parent, false);
        }

        final MoimStore store = (MoimStore)getItem(position);
        // set name
        TextView txtTitle = (TextView)row.findViewById(R.id.moim_store_list_item_txt_title);
        TextView txtLocation = (TextView)row.findViewById(R.id.moim_store_list_item_txt_location);
        txtTitle.setText(store.getTitle());
        txtLocation.setText(store.getTown());

        // set photo
        ImageView photo = (ImageView)row.findViewById(R.id.moim_store_list_item_photo);

        // Asks for a 160x160 cropped variant by appending a suffix to the store's image path;
        // Picasso loads it asynchronously into the row's photo.
        Picasso.with(parent.getContext())
                .load(store.getImg1() + ".160x160xCROP.jpg")
                .into(photo);

        // The listener is replaced on every bind, so a recycled row opens the store it currently
        // shows.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Search mode opens the detail in MainActivity and select mode in
                // StorePickerActivity, each passing the mode on to the detail fragment.
                if(mType.equals(MoimStoreListFragment.TYPE_SEARCH)) {
                    ((MainActivity) mContext).openMoimStoreDetailFragment(store.getId(), MoimStoreListAdapter.this.mType);
                } else if(mType.equals(MoimStoreListFragment.TYPE_SELECT)) {
                    ((StorePickerActivity)mContext).openMoimStoreDetailFragment(store.getId(), MoimStoreListAdapter.this.mType);
                }
            }
        });

        return row;
    }

    @Override
    public long getItemId(int position) {
        MoimStore store = (MoimStore)getItem(position);
        // Falls back to 0 for positions with no store.
        return (store != null? store.getId() : 0);
    }

    public void setType(String type) {
        mType = type;
    }
}
