/*
 * Shows one photo file, named by setFilepath, with pinch zoom from PhotoViewAttacher, and reports
 * Cancel or Confirm to an OnSelectListener. The image is loaded only in onCreateView, so the path
 * must be set before the view is created. getInstance hands out one shared instance, so its path
 * and listener last between uses until they are replaced. onDetach clears the listener, so the
 * caller must set it again after the fragment is reattached.
 */
package com.peldenor.dongnaemon.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.peldenor.dongnaemon.android.R;
import com.peldenor.util.picasso.MyPicasso;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;

import uk.co.senab.photoview.PhotoViewAttacher;

public class CameraDetailFragment extends BaseFragment {
    private static final String TAG = "CameraDetailFragment";

    /**
     * Shared by every getInstance call, so a later caller gets the same fragment and finds the
     * earlier path still set.
     */
    private static CameraDetailFragment mFragment;

    // 이벤트 리스너
    private OnSelectListener mListener;

    // UI 변수
    private View mView;
    private ImageView mImageView;
    private LinearLayout mBtnCancel;
    private LinearLayout mBtnConfirm;

    // 부가적인 변수
    private String mFilepath;
    private PhotoViewAttacher mAttacher;

    public static CameraDetailFragment getInstance() {
        if (mFragment == null) {
            mFragment = new CameraDetailFragment();
        }
        return mFragment;
    }

    public CameraDetailFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The path is read when the view is created and again on Confirm. Set later, it changes what
     * Confirm reports but not the image on screen.
     */
    public void setFilepath(String filepath) {
        mFilepath = filepath;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_camera_detail, container, false);
        mImageView = (ImageView) mView.findViewById(R.id.camera_detail_image);
        mBtnCancel = (LinearLayout) mView.findViewById(R.id.camera_detail_btn_cancel);
        mBtnConfirm = (LinearLayout) mView.findViewById(R.id.camera_detail_btn_confirm);

        // The attacher wraps the image view before any image is loaded, which is why the load
        // callback must refresh it.
        mAttacher = new PhotoViewAttacher(mImageView);

        View.OnClickListener btnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.camera_detail_btn_cancel) {
                    if (mListener != null) mListener.onCancel();
                } else if (id == R.id.camera_detail_btn_confirm) {
                    // Confirm reports mFilepath as it is at click time. Both buttons do nothing
                    // while no listener is set.
                    if (mListener != null) mListener.onSelect(mFilepath);
                }
            }
        };
        mBtnCancel.setOnClickListener(btnClickListener);
        mBtnConfirm.setOnClickListener(btnClickListener);

        if (mFilepath != null) {
            // The image is turned by the degree MyPicasso.getRotationDegree gives for the file.
            // fit() then scales it to fit inside the view once the view is measured.
            int degree = MyPicasso.getRotationDegree(mFilepath);
            Picasso.with(getActivity())
                    .load(new File(mFilepath))
                    .rotate(degree)
                    .centerInside()
                    .fit()
                    .into(mImageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            // The attacher is told about the new drawable so zoom works on it. The
                            // null check covers a load that finishes after onDetach has cleared
                            // it.
                            if (mAttacher != null) {
                                mAttacher.update();
                            }
                        }

                        @Override
                        public void onError() {

                        }
                    });

        }

        return mView;
    }

    /**
     * Reports the path given here, not mFilepath.
     */
    public void onButtonPressed(String filepath) {
        if (mListener != null) {
            mListener.onSelect(filepath);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing these after detach means a late click or a late image load does nothing.
        mListener = null;
        mAttacher = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setOnSelectListener(OnSelectListener listener) {
        mListener = listener;
    }
    public boolean hasListener() {
        return mListener != null;
    }


    public interface OnSelectListener {
        void onSelect(String filepath);

        void onCancel();
    }

    @Override
    public void update() {

    }
}
