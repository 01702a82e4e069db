/*
 * Camera capture screen. A CameraPreview shows the live feed and takes the photo. When the shot is
 * done, the host CameraActivity opens the detail screen with the saved file path, and the gallery
 * button asks the activity to open the gallery. isShooting ignores further taps until the preview
 * reports the shot. The preview's orientation listener is enabled while the fragment is visible
 * and disabled on pause.
 */
package com.peldenor.dongnaemon.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.peldenor.android.ui.CameraPreview;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.CameraActivity;

public class CameraShootFragment extends BaseFragment {

    /**
     * One instance is shared by every getInstance call.
     */
    private static CameraShootFragment mInstance;

    private View mView;
    private CameraPreview mCameraPreview;
    private ImageButton mBtnGallery;
    private ImageButton mBtnShoot;

    /**
     * Set true just before shoot() and cleared only in onShoot. If no callback comes, later taps
     * do nothing.
     */
    private boolean isShooting = false;

    private CameraPreview.OnShootListener shootListener = new CameraPreview.OnShootListener() {
        @Override
        public void onShoot(String filepath) {
            isShooting = false;
            ((CameraActivity) getActivity()).openDetailFragment(filepath);
        }
    };

    public static CameraShootFragment getInstance() {
        if (mInstance == null) {
            mInstance = new CameraShootFragment();
        }
        return mInstance;
    }

    public CameraShootFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_camera_shoot, container, false);
        mCameraPreview = (CameraPreview) mView.findViewById(R.id.camera_shoot_preview);
        mBtnGallery = (ImageButton) mView.findViewById(R.id.camera_shoot_btn_gallery);
        mBtnShoot = (ImageButton) mView.findViewById(R.id.camera_shoot_btn_shoot);

        mCameraPreview.enableOrientationListener();
        mCameraPreview.changeSurfaceSize(mCameraPreview.getWidth(), mCameraPreview.getHeight());

        mBtnGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CameraActivity) getActivity()).openGalleryFragment();
            }
        });
        mBtnShoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is attached on the first tap, and only if the preview has none yet.
                if(!mCameraPreview.hasOnShootListener()) {
                    mCameraPreview.setOnShootListener(shootListener);
                }
                if(!isShooting) {
                    isShooting = true;
                    mCameraPreview.shoot();
                }
            }
        });

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null checks cover onResume or onPause running before onCreateView has found the
        // preview.
        if (mCameraPreview != null) {
            mCameraPreview.enableOrientationListener();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mCameraPreview != null) {
            mCameraPreview.disableOrientationListener();
        }
    }

    @Override
    public void update() {

    }
}
