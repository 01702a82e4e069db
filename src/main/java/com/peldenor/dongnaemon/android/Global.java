package com.peldenor.dongnaemon.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.util.volley.MyVolley;

/**
 * App-wide static state: the current activity context, ids, last location and foreground flag.
 */
public class Global {
    private static Context mContext;
    private static String mClientId;
    private static String mAndroidId;
    private static double mLatitude;
    private static double mLongitude;
    private static boolean mForeground;

    private Global() {
    }

    /**
     * Keeps the activity as the app context. The first call for an application also sets up the
     * request queue and Auth, which auto-login needs right after, and starts counting the app's
     * visible activities: the app is in the foreground while one of them is started.
     */
    public static void setContext(Context context) {
        Context app = context.getApplicationContext();
        if (mContext == null || mContext.getApplicationContext() != app) {
            MyVolley.init(app);
            Auth.init(app);
            ((Application) app).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                private int mStarted;

                public void onActivityStarted(Activity activity) {
                    setForeground(++mStarted > 0);
                }

                public void onActivityStopped(Activity activity) {
                    setForeground(--mStarted > 0);
                }

                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                public void onActivityResumed(Activity activity) {
                }

                public void onActivityPaused(Activity activity) {
                }

                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                public void onActivityDestroyed(Activity activity) {
                }
            });
        }
        mContext = context;
    }

    public static Context getContext() {
        return mContext;
    }

    public static void setClientId(String clientId) {
        mClientId = clientId;
    }

    public static String getClientId() {
        return mClientId;
    }

    // The device id sent as "did" is the ANDROID_ID that MessageService sets.
    public static void setAndroidId(String androidId) {
        mAndroidId = androidId;
    }

    public static String getDeviceId() {
        return mAndroidId;
    }

    public static void setLocation(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public static double getLatitude() {
        return mLatitude;
    }

    public static double getLongitude() {
        return mLongitude;
    }

    private static void setForeground(boolean foreground) {
        mForeground = foreground;
    }

    public static boolean isForeground() {
        return mForeground;
    }

    /**
     * Longest side of a say image in px: the screen width.
     */
    public static int getSayImageMaxSize() {
        return mContext.getResources().getDisplayMetrics().widthPixels;
    }
}
