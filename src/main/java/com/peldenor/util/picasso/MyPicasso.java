/*
 * Reads the EXIF orientation tag of an image file and turns it into a rotation of 0, 90, 180 or
 * 270 degrees. The private constructor leaves only the static method for callers.
 */
package com.peldenor.util.picasso;

import android.media.ExifInterface;
import android.util.Log;

import com.squareup.picasso.Picasso;

import java.io.IOException;

public class MyPicasso {
    private static Picasso mPicasso = null;


    private MyPicasso() {

    }
    private static final String TAG = "MyPicasso";

    /**
     * Returns 0 whenever the EXIF data cannot be read, the orientation tag is absent, or it holds
     * any value other than the three rotations, such as a mirrored orientation. For example,
     * ORIENTATION_ROTATE_270 gives 270.
     */
    public static int getRotationDegree(String filepath) {
        Log.d(TAG, "loading exif of : "+filepath);
        ExifInterface exif = null;
        int rotationDegree = 0;
        try {
            exif = new ExifInterface(filepath);
        } catch (IOException e) {
            Log.e(TAG, "cannot read exif");
            e.printStackTrace();
        }
        if (exif != null) {
            Log.d(TAG, "exif : "+exif.toString());
            // -1 is the default when the tag is missing, which the check below treats like no
            // rotation.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            Log.d(TAG, "orientation : "+orientation);
            if (orientation != -1) {
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        Log.d(TAG, "rotated image : 90");
                        rotationDegree = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        Log.d(TAG, "rotated image : 180");
                        rotationDegree = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        Log.d(TAG, "rotated image : 270");
                        rotationDegree = 270;
                        break;
                }
            }

        } else {
            Log.d(TAG, "no exif");
        }
        return rotationDegree;

    }


}
