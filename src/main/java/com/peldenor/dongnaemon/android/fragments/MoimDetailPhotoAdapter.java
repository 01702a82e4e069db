/*
 * Backs a ViewPager with a list of image URLs. clear and addItem do not notify the pager, so
 * notifyDataSetChanged must be called after changing the list. Each page is a new ImageView added
 * to the container and filled by Picasso with fit and centerCrop, and destroyItem removes it
 * again. The ImageView itself is the page key, which is why isViewFromObject compares identity.
 */
package com.peldenor.dongnaemon.android.fragments;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of a moim's photos, one image each, loaded by Picasso.
 */
public class MoimDetailPhotoAdapter extends PagerAdapter {

    private final List<String> mList = new ArrayList<>();

    public void clear() {
        mList.clear();
    }

    public void addItem(String imageUrl) {
        mList.add(imageUrl);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    /**
     * Every page is rebuilt after notifyDataSetChanged, since the list may have been refilled.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(container.getContext());
        // The page fills the container in both directions, so fit() scales the image to the whole
        // page.
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        Picasso.with(container.getContext())
                .load(mList.get(position))
                .fit()
                .centerCrop()
                .into(imageView);

        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object o) {
        container.removeView((View) o);
    }
}
