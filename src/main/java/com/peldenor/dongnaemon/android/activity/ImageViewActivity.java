/*
 * Full-screen image viewer. The launching intent supplies either a list of image addresses
 * ("images", with an optional start page "current_item") or a single one ("image"). Each address
 * becomes a zoomable page in a view pager with a dot indicator. The inner adapter builds pages on
 * demand: it loads each image with Picasso, shows a spinner until loading ends, and attaches
 * PhotoView for pinch zoom. A second group of methods loads and shows an AdMob interstitial ad and
 * turns ad error codes into text.
 */
package com.peldenor.dongnaemon.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.peldenor.android.ui.MViewPager;
import com.peldenor.dongnaemon.android.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageViewActivity extends Activity {
    private final static String LOG_TAG = "ImageViewActivity";

    private MViewPager mViewPager;
    private ImagePagerAdapter mImageAdapter;

    private CirclePageIndicator mIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);

        Intent receivedIntent = getIntent();

        mViewPager = (MViewPager) findViewById(R.id.image_view_pager);
        mImageAdapter = new ImagePagerAdapter();
        mViewPager.setAdapter(mImageAdapter);

        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        // The indicator is bound to the pager before any data is added. The notifyDataSetChanged
        // calls below then let the pager and indicator pick up the pages.
        mIndicator.setViewPager(mViewPager);

        if (receivedIntent != null) {
            // A list takes precedence: when "images" is present, "image" is ignored even if the
            // list is null or empty, which leaves the pager with no pages.
            if (receivedIntent.hasExtra("images")) {
                ArrayList<String> images = receivedIntent.getStringArrayListExtra("images");
                if (images != null && images.size() > 0) {
                    mImageAdapter.addAll(images);
                    mImageAdapter.notifyDataSetChanged();
                    // The start page is set only after the data change is announced, so the pager
                    // already knows the page count. It scrolls there smoothly, and the value falls
                    // back to 0 when it cannot be read as an int.
                    if (receivedIntent.hasExtra("current_item"))
                        mViewPager.setCurrentItem(receivedIntent.getIntExtra("current_item", 0), true);
                }
            } else if (receivedIntent.hasExtra("image")) {
                String url = receivedIntent.getStringExtra("image");
                mImageAdapter.addItem(url);
                mImageAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Keeps image addresses in the order they were added, so the page at position n shows the nth
     * address. Callers must call notifyDataSetChanged after addAll or addItem, as onCreate does.
     */
    private class ImagePagerAdapter extends PagerAdapter {
        private List<String> mList;

        public ImagePagerAdapter() {
            mList = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page layout itself as the key, so the view and the key
            // are the same object and their hash codes match.
            return view.hashCode() == o.hashCode();
        }

        public void addAll(ArrayList<String> list) {
            mList.addAll(list);
        }

        public void addItem(String image) {
            mList.add(image);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is a RelativeLayout holding a full-size ImageView, with a centred
            // indeterminate ProgressBar on top of it.
            RelativeLayout rl = new RelativeLayout(container.getContext());

            final ImageView imageView = new ImageView(container.getContext());
            final ProgressBar pb = new ProgressBar(container.getContext());

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.CENTER_VERTICAL);

            pb.setVisibility(View.VISIBLE);
            pb.setIndeterminate(true);

            // The attacher is created before loading starts so that the success callback can
            // refresh it.
            final PhotoViewAttacher attacher = new PhotoViewAttacher(imageView);

            String filename = mList.get(position);
            // fit() scales the image to the ImageView's measured size, and centerInside() keeps
            // the whole image visible without cropping.
            Picasso
                    .with(container.getContext())
                    .load(filename)
                    .centerInside()
                    .fit()
                    .into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            // update() makes the attacher recalculate zoom for the drawable
                            // Picasso has just set. On error the spinner is hidden too, leaving
                            // the ImageView empty.
                            attacher.update();
                            pb.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            pb.setVisibility(View.GONE);
                        }
                    });

            rl.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rl.addView(pb, params);

            // The page is added to the pager's container here and removed in destroyItem, which
            // receives the same layout back as its key.
            container.addView(rl, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            return rl;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object o) {
            container.removeView((View) o);
        }
    }


    // 구글 애드몹
    private static final String AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";
    InterstitialAd mInterstitialAd;
    private Button showButton;

    /**
     * Loads an interstitial ad.
     */
    public void loadInterstitial(View view) {
        // Disable the show button while the interstitial is loading.
        showButton.setText("Loading Interstitial...");
        // The button stays disabled while the request is out.
        showButton.setEnabled(false);

        AdRequest adRequest = new AdRequest.Builder()
                // Addition for test devices to receive test ads.
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("INSERT_YOUR_HASHED_DEVICE_ID_HERE")
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Shows the interstitial ad if it has been loaded.
     */
    public void showInterstitial(View view) {
        // Disable the show button before showing the interstitial.
        showButton.setText("Interstitial Not Ready");
        // The button is disabled whether or not an ad is shown. When no ad is loaded, only a debug
        // log records it.
        showButton.setEnabled(false);
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            Log.d(LOG_TAG, "Interstitial ad was not ready to be shown.");
        }
    }

    /**
     * Returns a readable message for an ad error code.
     */
    private String getErrorReason(int errorCode) {
        String errorReason = "";
        // Maps the four AdRequest error codes to short text. Any other code matches no case and
        // returns the initial value unchanged.
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errorReason = "Internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errorReason = "Invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errorReason = "Network Error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                errorReason = "No fill";
                break;
        }
        return errorReason;
    }
}
