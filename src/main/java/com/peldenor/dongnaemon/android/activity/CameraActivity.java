/*
 * Hosts three camera fragments in one frame. On launch it shows either the shooting screen or the
 * gallery, depending on the intent's "type" extra, and openDetailFragment can layer a detail
 * screen on top. The detail fragment reports back through one shared listener. That listener
 * either returns the chosen file path to the caller as an OK result and closes the activity, or,
 * on cancel, pops the detail screen. The gallery and shoot screens replace each other in the
 * frame, while the detail screen is added over them and recorded on the back stack.
 */
package com.peldenor.dongnaemon.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.fragments.CameraDetailFragment;
import com.peldenor.dongnaemon.android.fragments.CameraGalleryFragment;
import com.peldenor.dongnaemon.android.fragments.CameraShootFragment;

public class CameraActivity extends FragmentActivity {
    protected static final String TAG = "CameraActivity";

    private FragmentManager mFragmentManager;
    private CameraGalleryFragment mGalleryFragment;
    private CameraDetailFragment mDetailFragment;
    private CameraShootFragment mShootFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        mFragmentManager = getSupportFragmentManager();
        mGalleryFragment = CameraGalleryFragment.getInstance();
        mDetailFragment = CameraDetailFragment.getInstance();
        mShootFragment = CameraShootFragment.getInstance();

        // The listener is attached up front so a selection works even before openDetailFragment
        // runs. openDetailFragment attaches it again only when the fragment reports having none.
        mDetailFragment.setOnSelectListener(selectListener);

        // 인텐트에 따라 카메라 촬영 ui 띄운다.
        boolean is_shoot = false;
        Intent intent = getIntent();
        // Only a "type" of "camera", in any letter case (for example "CAMERA"), opens the shooting
        // screen. A missing intent or any other value falls through to the gallery.
        if (intent != null
                && intent.hasExtra("type")
                && intent.getStringExtra("type").equalsIgnoreCase("camera")) {
            is_shoot = true;
            openShootFragment();
        }

        // 위의 인텐트를 체크하여 갤러리를 띄워준다.
        if (!is_shoot)
            openGalleryFragment();
    }

    private CameraDetailFragment.OnSelectListener selectListener = new CameraDetailFragment.OnSelectListener() {

        @Override
        public void onSelect(String filepath) {
            Intent intent = getIntent();
            // The path is written into the intent that started this activity and returned as the
            // RESULT_OK data, so the caller reads "filepath" from the same extras it sent.
            intent.putExtra("filepath", filepath);
            setResult(RESULT_OK, intent);

            getSupportFragmentManager().popBackStack();
            finish();
        }

        @Override
        public void onCancel() {
            // Popping removes only the detail screen that was added with addToBackStack, leaving
            // the gallery or shoot screen beneath it.
            getSupportFragmentManager().popBackStack();
        }
    };

    /**
     * This and the following lifecycle overrides only delegate to the superclass.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // 카메라 갤러리 ui 띄우기
    public void openGalleryFragment() {
        mFragmentManager.beginTransaction().replace(R.id.camera_frame, mGalleryFragment).commit();
    }

    // 카메라 촬영 ui 띄우기
    public void openShootFragment() {
        mFragmentManager.beginTransaction().replace(R.id.camera_frame, mShootFragment).commit();
    }

    // 사진 상세 정보 ui 띄우기
    public void openDetailFragment(String imgPath) {
        try {
            // The path is set before the add transaction, so the fragment already holds it when
            // attached. If the fragment is already added, only the path changes and no second add
            // transaction runs.
            mDetailFragment.setFilepath(imgPath);

            if (mDetailFragment.hasListener() == false)
                mDetailFragment.setOnSelectListener(selectListener);

            if (mDetailFragment.isAdded() == false) {
                mFragmentManager.beginTransaction()
                        .add(R.id.camera_frame, mDetailFragment)
                        .addToBackStack("detail_fragment")
                        .commit();
            }
        } catch (Exception e) {
            // Any exception is printed and swallowed, so a failed open leaves the current screen
            // as it was.
            e.printStackTrace();
        }
    }
}
