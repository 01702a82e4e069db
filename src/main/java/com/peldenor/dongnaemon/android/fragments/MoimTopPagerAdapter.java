/*
 * Feeds a ViewPager with one page per moim. update turns a JSONArray into Moim objects and appends
 * them to mLobbyList. instantiateItem inflates a page, fills it through updateView, and records
 * that page's moim id by position in mIdList. updateView formats the meeting time, discount,
 * counts, town, title and image. It also makes the page open the moim detail in MainActivity for a
 * logged-in user, or show the login dialog otherwise. getItemPosition returns POSITION_NONE, so
 * every page is rebuilt after the list changes.
 */
package com.peldenor.dongnaemon.android.fragments;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.MainActivity;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.dongnaemon.android.model.Moim;
import com.peldenor.util.StringUtil;
import com.peldenor.util.dialog.MDialog;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoimTopPagerAdapter extends PagerAdapter {

    // Constants ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    private final static String TAG = "MoimTopPagerAdapter";

    // Variables ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    ViewPager                   mViewPager = null;
    /**
     * Used to inflate pages and read string resources, and cast to MainActivity to open details on
     * click.
     */
    Context                     mContext = null;
    /**
     * A fresh inflater is fetched on every instantiateItem.
     */
    LayoutInflater              mInflater = null;
    /**
     * Data behind the pages; update and addItem only append, so the pages grow until clear is
     * called.
     */
    private ArrayList<Moim>     mLobbyList = null;
    /**
     * Maps a page position to its moim id. It is filled only as pages are built, so positions
     * never instantiated have no entry, and neither destroyItem nor clear removes entries.
     */
    private SparseIntArray      mIdList = null;

    // Constructor ++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    public MoimTopPagerAdapter(Context context, ViewPager pager)
    {
        super();

        mContext = context;
        mViewPager  = pager;
        mLobbyList = new ArrayList<Moim>();
        mIdList = new SparseIntArray();
    }

    /**
     * Public Function +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
     */

    public void update(JSONArray list) {
        // A null array leaves the list unchanged.
        if(list == null) return;

        int length = list.length();
        if(length > 0) {
            ArrayList<Moim> tmp_list = new ArrayList<Moim>();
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
                    Moim tmp_moim = new Moim(obj);
                    tmp_list.add(tmp_moim);
                }
            }
            // Appended after existing items with no deduplication.
            if(tmp_list.size() > 0) mLobbyList.addAll(tmp_list);
        }
    }

    public void update(ArrayList<Moim> list) {
        mLobbyList.addAll(list);
    }

    public void clear() {
        mLobbyList.clear();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page view, which instantiateItem returned as the page's key object.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return mLobbyList != null ? mLobbyList.size() : 0;
    }

    public Object getItem(int position) {
        return (mLobbyList == null || position >= mLobbyList.size() || position < 0) ? null : mLobbyList.get(position);
    }

    public void setItem(int position, Moim moim) {
        if(mLobbyList != null && position < mLobbyList.size() && position >= 0) {
            mLobbyList.set(position, moim);
        }
    }

    public void addItem(Moim moim) {
        if(mLobbyList != null) {
            mLobbyList.add(moim);
        }
    }

    /**
     * Later items shift down by one; mIdList keeps their old positions until those pages are
     * instantiated again.
     */
    public void removeItem(int position) {
        if(mLobbyList != null && position < mLobbyList.size() && position >= 0) {
            mLobbyList.remove(position);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // v starts as null, so every call inflates a new page view without a parent, and
        // container.addView attaches it below.
        View v = null;
        if(v == null)
        {
            // at first, draw sub view.
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = mInflater.inflate( R.layout.moim_pager_item, null);
        }

        if(v != null)
        {
            final Moim moim = (Moim)getItem(position);
            // draw data
            updateView(v, moim);
            // Records this position's id, overwriting any id stored earlier for the same position.
            mIdList.put(position, moim.getId());
        }
        // If addView throws, the trace is printed and the view is still returned as the page key.
        try {
            container.addView(v);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    public void updateView(View v, Moim moim) {
        // Held in a final local so the click listener opens the moim bound at this point.
        final int id = moim.getId();
        String meetAt = moim.getMeetAt();
        Calendar cal = Calendar.getInstance();
        // Parses meetAt as "yyyy-MM-dd HH:mm:ss"; if parsing fails, the raw string is shown as it
        // is.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            cal.setTime(sdf.parse(moim.getMeetAt()));
            String weekday = StringUtil.getWeekDay( mContext, cal.get(Calendar.DAY_OF_WEEK));
            // Calendar.MONTH is zero-based, so 1 is added. The hour is followed by the localized
            // hour unit; at 14:00 no minute part follows, while 14:30 adds a space, 30 and the
            // minute unit.
            meetAt = (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH) + " " + weekday + cal.get(Calendar.HOUR_OF_DAY) + mContext.getString(R.string.txt_hour);
            if(cal.get(Calendar.MINUTE) > 0) {
                meetAt = meetAt + " " + cal.get(Calendar.MINUTE) + mContext.getString(R.string.txt_minute);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // set discount rate
        TextView txtDiscount = (TextView)v.findViewById(R.id.moim_pager_item_txt_rate);
        // The discount label shows only for moims tied to a store (storeId above 0). A discount of
        // 0 or less shows "FREE", while 20 shows "20%".
        if(moim.getStoreId() > 0) {
            txtDiscount.setVisibility(View.VISIBLE);
            String rateString = "FREE";
            if(moim.getDiscount() > 0) rateString = moim.getDiscount() + "%";
            txtDiscount.setText(rateString);
        } else {
            txtDiscount.setVisibility(View.GONE);
        }
        // set content
        TextView txtAttendee = (TextView)v.findViewById(R.id.moim_pager_item_txt_cnt_attendee);
        // Shows attendance as current over maximum, for example "3 / 10".
        txtAttendee.setText(moim.getCntAttendee() + " / " + moim.getMaxAttendee());
        TextView txtComment = (TextView)v.findViewById(R.id.moim_pager_item_txt_cnt_comment);
        txtComment.setText(moim.getCntComment() + "");
        TextView txtDate = (TextView)v.findViewById(R.id.moim_pager_item_txt_datetime);
        txtDate.setText(meetAt);
        TextView txtLocation = (TextView)v.findViewById(R.id.moim_pager_item_txt_location);
        txtLocation.setText(moim.getTown());
        TextView txtTitle = (TextView)v.findViewById(R.id.moim_pager_item_txt_title);
        txtTitle.setText(moim.getTitle());
        // set image
        ImageView photo = (ImageView)v.findViewById(R.id.moim_pager_item_photo);
        // Asks for a 500x300 cropped variant by appending a suffix to the image path.
        Picasso.with(v.getContext())
                .load(moim.getImg1() + ".500x300xCROP.jpg")
                .into(photo);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login is checked at click time rather than bind time, so logging in after the
                // page is built takes effect on the next tap.
                if(Auth.isLogin()) {
                    ((MainActivity) mContext).openMoimDetailFragment(id);
                } else {
                    MDialog.login(mContext);
                }
            }
        });
    }

    public long getItemId(int position) {
        Moim moim = (Moim)getItem(position);
        // Falls back to 0 for positions with no moim.
        return (moim != null? moim.getId() : 0);
    }

    /**
     * Every page is rebuilt after notifyDataSetChanged, since the list may have been refilled.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by their own view, because instantiateItem returns v.
        return view == object;
    }

    public int getItemPosition(int id) {
        // Returns the index inside mIdList, which is ordered by position, of an entry holding this
        // id; indexOfValue gives -1 when no built page has it.
        return mIdList.indexOfValue(id);
    }
}
