/*
 * Builds the plaza feed inside a ScrollView: update() clears one reused vertical LinearLayout and
 * fills it with a row per Plaza.Item, then adds a row of prev/next buttons at the end. makeView
 * picks a layout and data fields by the item's data type (NOTICE, SAY, anything else as an
 * article), then fills in the title, a collapsible body, a thumbnail, the counts, and the like and
 * comment click handlers. Like and comment clicks check login and a profile image first, then hand
 * off to PlazaController or MainActivity. The onEventMainThread methods take item events and patch
 * the row found at the item's stored index. The plaza, mLayout and scrollView fields are shared by
 * all of these, and the patching relies on update() having run first.
 */
package com.peldenor.dongnaemon.android.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.peldenor.android.ui.SquareImageView;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.ImageViewActivity;
import com.peldenor.dongnaemon.android.activity.MainActivity;
import com.peldenor.dongnaemon.android.controller.PlazaController;
import com.peldenor.dongnaemon.android.event.PlazaItemCommentPostedEvent;
import com.peldenor.dongnaemon.android.event.PlazaItemLikeEvent;
import com.peldenor.dongnaemon.android.event.PlazaItemUnlikeEvent;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.dongnaemon.android.model.Notice;
import com.peldenor.dongnaemon.android.model.Plaza;
import com.peldenor.dongnaemon.android.model.Say;
import com.peldenor.dongnaemon.android.model.User;
import com.peldenor.util.DateConverter;
import com.peldenor.util.DisplayUtil;
import com.peldenor.util.ImageUtils;
import com.peldenor.util.StringUtil;
import com.peldenor.util.dialog.MDialog;
import com.peldenor.util.geo.LocationFinder;
import com.peldenor.util.picasso.transformations.RoundCornersTransformation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PlazaScrollViewBuilder {

    private static final String TAG = "PlazaScrollViewBuilder";

    /**
     * Last Plaza passed to update(); updateLikeCnt and updateCmtCnt also replace entries in its
     * item list in place.
     */
    private Plaza           plaza;
    private Context         mContext;
    /**
     * Created on the first update() and reused afterwards; each update() removes all its rows and
     * rebuilds them.
     */
    private LinearLayout    mLayout;
    /**
     * Holds mLayout as its only child, so the count updaters reach a row through getChildAt(0) and
     * then the item index.
     */
    private ScrollView      scrollView;

    /**
     * The context is cast to MainActivity inside click handlers, so those handlers throw
     * ClassCastException if it is any other kind of Context.
     */
    public PlazaScrollViewBuilder(Context context){
        mContext    = context;
    }

    /**
     * A null Plaza leaves the current views and fields unchanged; f is used only by the prev/next
     * buttons in the last row.
     */
    public void update(final MainFragment f, Plaza p, ScrollView v) {

        if(p != null){
            plaza = p;

            scrollView = v;
            ArrayList<Plaza.Item> items = plaza.getItems();

            // Built once with 10dp of bottom padding; later calls skip this and keep the same
            // instance.
            if(mLayout == null) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                mLayout = new LinearLayout(mContext, null);
                mLayout.setLayoutParams(lp);
                mLayout.setOrientation(LinearLayout.VERTICAL);
                mLayout.setPadding(0,0,0, (int)DisplayUtil.DpToPixel(10));
            }

            // Because mLayout is reused, it is already attached to scrollView after the first
            // call; clearing scrollView first avoids adding a view that still has a parent.
            mLayout.removeAllViews();
            scrollView.removeAllViews();
            scrollView.addView(mLayout);

            // Rows are added in list order from position 0, so each item's index equals its row's
            // child position in mLayout; for example, the third item gets index 2 and is child 2.
            // The event handlers depend on this.
            if(items != null && items.size()>0) {
                for (int i = 0; i < items.size(); i++) {
                    mLayout.addView(makeView(items.get(i)),
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT);
                    Plaza.Item item = items.get(i);
                    item.setIndex(i);
                }
            }

            // The button row is added even when there are no items, so it always sits at position
            // items.size().
            mLayout.addView(makeButtonView(f));
        }

    }

    /**
     * The type match here is case-sensitive, and a null data type throws. Any type other than
     * "NOTICE" or "SAY" is cast to Plaza.Article, and that cast fails if the data is something
     * else.
     */
    public View makeView(final Plaza.Item item) {

        String type = item.getDataType();
        View row = null;
        // Blank defaults matter: SAY never sets title or img_thumb_src, so its title view is
        // hidden and its thumbnail is always derived from img_src.
        String body = "", title = "", img_src = "", img_thumb_src = "";
        String plaza_title = "";
        LayoutInflater inflater = (LayoutInflater)mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(type.equals("NOTICE")){
            row = inflater.inflate(R.layout.plaza_item, mLayout, false);

            Notice data_notice = (Notice) item.getData();
            body = data_notice.getBody();
            title = data_notice.getTitle();
            img_src = data_notice.getImgSrc();
            img_thumb_src = data_notice.getThumbSrc();

            plaza_title = getString(R.string.txt_plaza_notice);

        } else if(type.equals("SAY")){
            // The SAY layout also holds the user icon, name and timestamp views that setSayView
            // fills.
            row = inflater.inflate(R.layout.plaza_item_say, mLayout, false);

            Say data_say = (Say) item.getData();
            body = data_say.getBody();
            img_src = data_say.getImgSrc();
            plaza_title = getString(R.string.txt_plaza_say);

            setSayView(item,row);

        } else {
            row = inflater.inflate(R.layout.plaza_item, mLayout, false);

            Plaza.Article data_article = (Plaza.Article) item.getData();
            body = data_article.getBody();
            title = data_article.getTitle();
            img_src = data_article.getImgSrc();
            img_thumb_src = data_article.getThumbSrc();

            plaza_title = getString(R.string.txt_plaza_topic);
            String tmp = data_article.getPlazaTitle();
            // Maps the article's plaza title to a label ignoring case, e.g. "News" becomes
            // txt_plaza_news; an unknown value such as "event" is shown as "EVENT"; null or empty
            // keeps the topic label.
            if(tmp!=null && !TextUtils.isEmpty(tmp)){
                if(tmp.equalsIgnoreCase("topic")) {
                    plaza_title = getString(R.string.txt_plaza_topic);
                } else if(tmp.equalsIgnoreCase("news")) {
                    plaza_title = getString(R.string.txt_plaza_news);
                } else if(tmp.equalsIgnoreCase("people")) {
                    plaza_title = getString(R.string.txt_plaza_people);
                } else {
                    plaza_title = tmp.toUpperCase();
                }
            }
        }

        row.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // set view
        // --------------------------------------------------------------------

        // plaza title (notice, say, topic)
        ((TextView)row.findViewById(R.id.plaza_item_type)).setText(plaza_title);

        // plaza item title
        ((TextView)row.findViewById(R.id.plaza_item_title)).setText(title);
        // Visibility is reset to VISIBLE first, then hidden when the title is null, empty or the
        // literal string "null".
        row.findViewById(R.id.plaza_item_title).setVisibility(View.VISIBLE);
        if(title==null || TextUtils.isEmpty(title) || title.equalsIgnoreCase("null")){
            row.findViewById(R.id.plaza_item_title).setVisibility(View.GONE);
        }

        // plaza body text
        setMoreView(item, body, ((TextView)row.findViewById(R.id.plaza_item_body)));

        // plaza thumbnail image view
        setImageView(item, img_src, img_thumb_src,
                (SquareImageView)row.findViewById(R.id.plaza_item_image));

        // like count
        ((TextView)row.findViewById(R.id.plaza_item_like_cnt)).setText(""+item.getCntLike());

        // comment count
        ((TextView)row.findViewById(R.id.plaza_item_comment_cnt)).setText(""+item.getCntComment());

        // like button
        registerLikeHandler(item,
                (RelativeLayout)row.findViewById(R.id.plaza_item_btn_like));

        // comment button
        registerCommentHandler(item,
                (RelativeLayout)row.findViewById(R.id.plaza_item_btn_comment));


        return row;

    }

    /**
     * Replaces the list entry before touching the views, so the list changes even if the row
     * lookup then fails. A bad index makes getChildAt return null or set throw; either exception
     * is swallowed and nothing else happens. The row's click handlers keep the Item they were
     * built with; only the list entry and these two text views change here.
     */
    private void updateLikeCnt(int index, final Plaza.Item item){

        try {
            LinearLayout ll = (LinearLayout) scrollView.getChildAt(0);
            View tmp = ll.getChildAt(index);
            final ArrayList<Plaza.Item> items = plaza.getItems();
            items.set(index, item);
            // The button label flips between unlike and like to match the new state.
            if (item.isLiked()) {
                ((TextView) tmp.findViewById(R.id.plaza_item_btn_like_text))
                        .setText(getString(R.string.action_unlike));
            } else {
                ((TextView) tmp.findViewById(R.id.plaza_item_btn_like_text))
                        .setText(getString(R.string.action_like));
            }
            ((TextView) tmp.findViewById(R.id.plaza_item_like_cnt)).setText("" + item.getCntLike());
        } catch (Exception e){
        }

    }


    /**
     * Works like updateLikeCnt but changes only the comment count text; failures are swallowed the
     * same way.
     */
    private void updateCmtCnt(int index, final Plaza.Item item){

        try {
            LinearLayout ll = (LinearLayout) scrollView.getChildAt(0);
            View tmp = ll.getChildAt(index);
            final ArrayList<Plaza.Item> items = plaza.getItems();
            items.set(index, item);

            ((TextView) tmp.findViewById(R.id.plaza_item_comment_cnt)).setText(
                    "" + item.getCntComment());
        } catch (Exception e){
        }

    }

    /**
     * The label is set once from the current liked state; after that it changes only through
     * updateLikeCnt. A click with no login opens the login dialog. A logged-in user with no
     * profile image gets a confirm dialog that opens profile editing. Otherwise the click calls
     * unlike or like on PlazaController. The shown count is not changed here.
     */
    private void registerLikeHandler(final Plaza.Item item, final RelativeLayout btnLike){

        if(item.isLiked()){
            ((TextView) btnLike.findViewById(R.id.plaza_item_btn_like_text))
                    .setText(getString(R.string.action_unlike));
        } else {
            ((TextView) btnLike.findViewById(R.id.plaza_item_btn_like_text))
                    .setText(getString(R.string.action_like));
        }
        btnLike.setOnClickListener(new OnClickListener(){

                    @Override
                    public void onClick(View v) {

                        if(Auth.isLogin()){

                            // Relies on Auth.getUser() being non-null whenever Auth.isLogin() is
                            // true.
                            String img_src = Auth.getUser().getImgSrc();
                            if(img_src==null || TextUtils.isEmpty(img_src)) {
                                String msg = mContext.getResources().getString(R.string.msg_confirm_profile_portrait);
                                MDialog.confirm(mContext, msg, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        ((MainActivity) mContext).openMyProfileEditFragment();
                                    }
                                }, null);
                            } else {
                                if(item.isLiked()) {
                                    PlazaController.unlike(item);
                                } else {
                                    PlazaController.like(item);
                                }
                            }


                        } else {
                            MDialog.login(mContext);
                        }
                    }
                });
    }

    /**
     * Uses the same login and profile-image checks as the like button; only when both pass does it
     * open the item's detail fragment.
     */
    private void registerCommentHandler(final Plaza.Item item, final RelativeLayout btnComment){
        btnComment.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                if(Auth.isLogin()) {

                    String img_src = Auth.getUser().getImgSrc();
                    if (img_src == null || TextUtils.isEmpty(img_src)) {
                        String msg = mContext.getResources().getString(R.string.msg_confirm_profile_portrait);
                        MDialog.confirm(mContext, msg, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                ((MainActivity) mContext).openMyProfileEditFragment();
                            }
                        }, null);
                    } else {
                        ((MainActivity) mContext).openPlazaDetailFragment(item);
                    }

                } else {
                    MDialog.login(mContext);
                }
            }
        });
    }

    /**
     * A null, empty or literal "null" source hides the view and clears its image. Otherwise a
     * thumbnail is shown, but a click opens the full img_src, not the thumbnail.
     */
    private void setImageView(
            final Plaza.Item item,
            final String img_src, String img_thumb_src, SquareImageView view) {

        if(img_src==null || TextUtils.isEmpty(img_src) || img_src.equalsIgnoreCase("null")) {
            view.setVisibility(View.GONE);
            view.setImageDrawable(null);
            view.setSquare(false);
        } else {
            view.setImageDrawable(null);
            view.setSquare(true);

            String thumbSrc;
            // When no thumbnail source is given, ImageUtils derives one from the full image
            // source.
            if(img_thumb_src==null || TextUtils.isEmpty(img_thumb_src)) {
                thumbSrc = ImageUtils.getPlazaThumbnail(img_src);
            } else {
                thumbSrc = img_thumb_src;
            }

            view.setSquare(false);
            view.setPlaza(true);
            // centerInside together with fit scales the thumbnail to the view's measured bounds
            // without cropping.
            Picasso.with(view.getContext())
                    .load(thumbSrc)
                    .centerInside()
                    .fit()
                    .into(view);
            view.setVisibility(View.VISIBLE);
            // ImageViewActivity receives the full-size source under the "image" extra.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(mContext, ImageViewActivity.class);
                    intent.putExtra("image", img_src);
                    mContext.startActivity(intent);


                }
            });
        }
    }

    /**
     * Fills the SAY header with the author's thumbnail, name and a relative time, adding a
     * distance when a usable location is known. Clicking the icon or the name opens the author's
     * profile.
     */
    private void setSayView(final Plaza.Item item, View row){


        final SquareImageView userIcon
                = (SquareImageView) row.findViewById(R.id.plaza_item_usericon);
        userIcon.setCorner(true);
        final TextView userName = (TextView) row.findViewById(R.id.plaza_item_username);
        final TextView timestamp = (TextView) row.findViewById(R.id.plaza_item_timestamp);


        final Say say = (Say) item.getData();
        final int userId = say.getUserId();

        // A 5dp corner radius; the profile thumbnail is resized to 100x100 px and center-cropped,
        // with a placeholder shown until it loads.
        int margin = (int)DisplayUtil.DpToPixel(5);
        RoundCornersTransformation rct = new RoundCornersTransformation(margin);
        String user_thumb = ImageUtils.getProfileThumbnail(say.getUserIcon());
        Picasso.with(row.getContext())
                .load(user_thumb)
                .resize(100,100)
                .centerCrop()
                .transform(rct)
                .placeholder(R.drawable.user_placeholder)
                .into(userIcon);
        userName.setText(say.getUserName());


        // The logged-in user's stored coordinates take precedence; the last known device location
        // is used only when there is no user.
        boolean showDistance = false;
        double latitude     = 0;
        double longitude    = 0;
        User u = Auth.getUser();
        if (u != null) {
            latitude   = u.getLatitude();
            longitude  = u.getLongitude();
            showDistance = true;
        } else {
            Location l = LocationFinder.getLastLocation();
            if(l!=null){
                latitude = l.getLatitude();
                longitude = l.getLongitude();
                showDistance = true;
            }
        }
        // A latitude or longitude at or below zero disables the distance. For example, (37.5,
        // 127.0) shows it, while (0, 0) or any negative coordinate shows only the time.
        if(latitude<=0 || longitude<=0){
            showDistance = false;
        }
        String time     = DateConverter.timestampToRelativeString(mContext, say.getCreatedAt());
        if(showDistance){
            String distanceStr  = LocationFinder.getRelativeDistance(
                    LocationFinder.getDistance(latitude, longitude, say.getLatitude(), say.getLongitude()));
            // The text reads as the relative time, a comma, then the relative distance between the
            // viewer and the post's coordinates.
            timestamp.setText(time + ", " + distanceStr);
        } else {
            timestamp.setText(time);
        }

        // One listener is shared by the icon and the name. It uses the captured userId and needs a
        // login; otherwise it opens the login dialog.
        OnClickListener openProfileListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Auth.isLogin()) {
                    ((MainActivity) mContext).openProfileFragment(userId);
                } else {
                    MDialog.login(mContext);
                }
            }
        };
        userIcon.setOnClickListener(openProfileListener);
        userName.setOnClickListener(openProfileListener);
    }

    /**
     * Collapsed bodies show a shortened text with a coloured "more" label; expanded bodies show
     * the full text on a white background. The expanded flag is stored on the item, so it carries
     * over when update() rebuilds the rows.
     */
    public void setMoreView(final Plaza.Item item, final String body, final TextView view) {

        String text;
        int max_line = 1;

        if(item.isExpanded()) {
            view.setText(body);
            try {
                view.setBackgroundColor(mContext.getResources().getColor(R.color.white));
            } catch (Exception e) {}

        } else {

            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((WindowManager) mContext.getApplicationContext()
                    .getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getMetrics(displayMetrics);
            // The available width is the screen width minus four times 10dp, e.g. 1080 - 4*30 =
            // 960 px at 3x density. SAY items allow 3 lines; the others allow 1.
            int screenWidth = displayMetrics.widthPixels;
            int maxWidth = screenWidth - ((int)DisplayUtil.DpToPixel(10)) * 4;

            if (item.getDataType().equalsIgnoreCase("SAY")) {
                max_line = 3;
            }
            text = StringUtil.getMaxlineText(body, view, max_line, maxWidth);

            // If StringUtil.getLineCount(body) fits within max_line, the item is marked expanded,
            // so later rebuilds and the click handler treat it as already showing everything.
            if (StringUtil.getLineCount(body) <= max_line) {
                item.setExpanded(true);
                view.setText(body);
            } else {
                // This literal is only a fallback for when the txt_more resource lookup throws.
                String more = "더보기";
                try {
                    more = mContext.getString(R.string.txt_more);
                } catch (Exception e) {}
                String newStr = text + " " + more;
                // The colour span starts after the truncated text and the space. For example, if
                // text has length 3, the span covers characters 4 up to the end of newStr.
                int start = text.length()+1;
                int end = newStr.length();
                SpannableStringBuilder sb = new SpannableStringBuilder(newStr);
                try {
                    ForegroundColorSpan fcs = new ForegroundColorSpan(
                            mContext.getResources().getColor(R.color.actionbar));
                    sb.setSpan(fcs, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                } catch(Exception e){
                    e.printStackTrace();
                }
                view.setText(sb);
            }
        }


        // A tap expands the body only once; there is no path back to the collapsed state.
        view.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                TextView tmp = (TextView)v;
                if(!item.isExpanded()) {
                    item.setExpanded(true);
                    tmp.setText(body);
                    try {
                        tmp.setBackgroundColor(mContext.getResources().getColor(R.color.white));
                    } catch (Exception e) {}
                }
            }
        });
    }

    /**
     * The prev and next buttons are enabled only when their dates are non-empty. A click reloads
     * the list for that date through f, and does nothing when f is null.
     */
    public View makeButtonView(final MainFragment f) {

        LayoutInflater inflater = (LayoutInflater)mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View row = inflater.inflate(R.layout.plaza_lobby_btns, mLayout, false);
        row.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // 이전글, 다음글
        final String prev_date  = plaza.getPrevDate();
        final String next_date  = plaza.getNextDate();
        if(prev_date==null || TextUtils.isEmpty(prev_date)){
            row.findViewById(R.id.plazza_lobby_btn_prev).setClickable(false);
            row.findViewById(R.id.plazza_lobby_btn_prev).setEnabled(false);
        } else {
            row.findViewById(R.id.plazza_lobby_btn_prev).setClickable(true);
            row.findViewById(R.id.plazza_lobby_btn_prev).setEnabled(true);
            row.findViewById(R.id.plazza_lobby_btn_prev)
                    .setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(f!=null) {
                                f.loadPlazaList(prev_date);
                            }
                        }
                    });
        }
        if(next_date==null || TextUtils.isEmpty(next_date)){
            row.findViewById(R.id.plazza_lobby_btn_next).setClickable(false);
            row.findViewById(R.id.plazza_lobby_btn_next).setEnabled(false);
        } else {
            row.findViewById(R.id.plazza_lobby_btn_next).setClickable(true);
            row.findViewById(R.id.plazza_lobby_btn_next).setEnabled(true);
            row.findViewById(R.id.plazza_lobby_btn_next)
                    .setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(f!=null) {
                                f.loadPlazaList(next_date);
                            }
                        }
                    });
        }

        return row;

    }

    /**
     * Uses the index that update() stored on the item to find the row; the item must come from the
     * list shown by the most recent update().
     */
    public void onEventMainThread(PlazaItemLikeEvent e) {
        Plaza.Item item = e.getItem();
        int index = item.getIndex();
        updateLikeCnt(index, item);
    }

    /**
     * Unlike events use the same index-based refresh as like events.
     */
    public void onEventMainThread(PlazaItemUnlikeEvent e) {
        Plaza.Item item = e.getItem();
        int index = item.getIndex();
        updateLikeCnt(index, item);
    }

    /**
     * A posted comment refreshes only that item's comment count text.
     */
    public void onEventMainThread(PlazaItemCommentPostedEvent e) {
        Plaza.Item item = e.getItem();
        int index = item.getIndex();
        updateCmtCnt(index, item);
    }

    /**
     * Looks up string resources through the held context.
     */
    private String getString(int id){
        return mContext.getString(id);
    }

}
