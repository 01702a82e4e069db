/*
 * Shows the device's images from MediaStore as a grid of square thumbnails, with a button that
 * asks CameraActivity to open the shoot screen. onCreateView queries the file paths, wraps them in
 * an ArrayAdapter whose views are SquareImageViews filled by Picasso, and passes a tapped path to
 * CameraActivity.openDetailFragment. getInstance hands out one static fragment object, while its
 * view and path list are rebuilt on every onCreateView.
 */
package com.peldenor.dongnaemon.android.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.peldenor.android.ui.SquareImageView;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.CameraActivity;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the device's images, newest first. A tap opens the detail screen for that file. It must
 * be hosted by CameraActivity, like CameraShootFragment.
 */
public class CameraGalleryFragment extends BaseFragment {

    /**
     * A static reference keeps this fragment, and through mView its last view, alive for the life
     * of the process.
     */
    private static CameraGalleryFragment mInstance;

    private View mView;
    private GridView mGridView;

    /**
     * One shared instance, kept across calls.
     */
    public static CameraGalleryFragment getInstance() {
        if (mInstance == null) {
            mInstance = new CameraGalleryFragment();
        }
        return mInstance;
    }

    public CameraGalleryFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_camera_gallery, container, false);
        mGridView = (GridView) mView.findViewById(R.id.camera_gallery_grid);
        // The GridView shows this view whenever the adapter has no items, for example when the
        // query below finds no images or returns null.
        mGridView.setEmptyView(mView.findViewById(R.id.camera_gallery_empty));

        mView.findViewById(R.id.camera_gallery_btn_shoot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CameraActivity) getActivity()).openShootFragment();
            }
        });

        // The list is read again each time the view is created, so new photos show up.
        mGridView.setAdapter(new ArrayAdapter<String>(getActivity(), 0, loadImages()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The layout id 0 passed to ArrayAdapter is never inflated because getView builds
                // its own views; a recycled convertView is reused, and only a freshly made one
                // needs CENTER_CROP set.
                SquareImageView image = (SquareImageView) convertView;
                if (image == null) {
                    image = new SquareImageView(getContext());
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                // Picasso cancels an earlier load into a recycled view, so a reused cell does not
                // end up showing the previous file.
                Picasso.with(getContext())
                        .load(new File(getItem(position)))
                        .placeholder(R.drawable.img_placeholder)
                        .fit()
                        .centerCrop()
                        .into(image);
                return image;
            }
        });
        // Each item is a file path String, which is what is handed to the detail screen.
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((CameraActivity) getActivity()).openDetailFragment((String) parent.getItemAtPosition(position));
            }
        });

        return mView;
    }

    // 기기의 사진 파일 경로, 최근 사진부터
    private List<String> loadImages() {
        List<String> paths = new ArrayList<String>();
        // Only the DATA column, the file path, is requested, sorted by DATE_ADDED descending;
        // getView opens each path as a File.
        Cursor cursor = getActivity().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA},
                null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor leaves the list empty, so the empty view shows instead of a crash.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
            cursor.close();
        }
        return paths;
    }

    /**
     * Does nothing; the grid changes only when the view is created again.
     */
    @Override
    public void update() {

    }
}
