/*
 * Reports the device maker and model from Build, and the app's version name and code from the
 * package information of its own package.
 */
package com.peldenor.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Device and app version, for the support e-mail.
 */
public class Version {

    public static String getDeviceName() {
        // The two values are joined with a single space.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionName : "";
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionCode : 0;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 ask for basic package information only. An unknown package gives null, which
            // the getters turn into "" and 0.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
