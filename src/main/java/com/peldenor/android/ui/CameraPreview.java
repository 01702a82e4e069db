package com.peldenor.android.ui;

import android.content.Context;
import android.hardware.Camera;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Live preview of the back camera. shoot() takes a picture, saves it as a JPEG file and hands the
 * file's path to the OnShootListener. The orientation listener follows how the device is held,
 * so the saved picture carries the right rotation.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    public interface OnShootListener {
        void onShoot(String filepath);
    }

    private Camera mCamera;
    private OnShootListener mOnShootListener;
    private final OrientationEventListener mOrientationListener;
    private int mDeviceOrientation = 0;

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        mOrientationListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation != ORIENTATION_UNKNOWN) {
                    // Rounded to the nearest quarter turn.
                    mDeviceOrientation = ((orientation + 45) / 90 * 90) % 360;
                }
            }
        };
    }

    public void setOnShootListener(OnShootListener listener) {
        mOnShootListener = listener;
    }

    public boolean hasOnShootListener() {
        return mOnShootListener != null;
    }

    public void enableOrientationListener() {
        if (mOrientationListener.canDetectOrientation())
            mOrientationListener.enable();
    }

    public void disableOrientationListener() {
        mOrientationListener.disable();
    }

    /**
     * Sets the camera's preview size to the supported size whose shape is closest to width x
     * height. Does nothing while no camera is open or the size is unknown.
     */
    public void changeSurfaceSize(int width, int height) {
        if (mCamera == null || width <= 0 || height <= 0)
            return;

        Camera.Parameters params = mCamera.getParameters();
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        if (sizes == null || sizes.isEmpty())
            return;

        // Camera sizes are landscape; the view may be portrait.
        double target = (double) Math.max(width, height) / Math.min(width, height);
        Camera.Size best = sizes.get(0);
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - target) < Math.abs((double) best.width / best.height - target))
                best = size;
        }
        params.setPreviewSize(best.width, best.height);
        mCamera.setParameters(params);
    }

    public void shoot() {
        if (mCamera == null)
            return;

        Camera.Parameters params = mCamera.getParameters();
        params.setRotation((getCameraOrientation() + mDeviceOrientation) % 360);
        mCamera.setParameters(params);

        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        out.write(data);
                    } finally {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }

                // The preview stops after a picture; it goes on for the next one.
                camera.startPreview();
                if (mOnShootListener != null)
                    mOnShootListener.onShoot(file.getAbsolutePath());
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera = Camera.open();
            mCamera.setPreviewDisplay(holder);
        } catch (Exception e) {
            // No camera, or it is in use.
            e.printStackTrace();
            releaseCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera == null)
            return;

        mCamera.stopPreview();
        changeSurfaceSize(width, height);
        mCamera.setDisplayOrientation(getDisplayOrientation());
        mCamera.startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Rotation that shows the back camera's picture upright on the current screen.
     */
    private int getDisplayOrientation() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        return (getCameraOrientation() - degrees + 360) % 360;
    }

    /**
     * Mounting angle of the first back camera, the one Camera.open() opens.
     */
    private static int getCameraOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                return info.orientation;
        }
        return 0;
    }
}
