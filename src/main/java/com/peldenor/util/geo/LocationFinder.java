package com.peldenor.util.geo;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.github.kevinsawicki.http.HttpRequest;
import com.peldenor.dongnaemon.android.Global;
import com.peldenor.dongnaemon.android.controller.AuthController;
import com.peldenor.dongnaemon.android.model.Auth;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * The device location from Android's LocationManager, and distances between coordinates.
 */
public class LocationFinder {
    private static final double EARTH_RADIUS = 6371000;
    private static Location mLastLocation;

    /**
     * Takes the newest last known location and asks once for a fresh one (from GPS when fine is
     * true, else from the network). Each location goes to Global and, when upload is true and a
     * user is logged in, to the server.
     */
    public static void update(Context context, boolean fine, final boolean upload) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            List<String> providers = lm.getProviders(true);
            Location best = null;
            for (String provider : providers) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
            if (best != null) {
                setLocation(best, upload);
            }

            String provider = fine ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            if (providers.contains(provider)) {
                lm.requestSingleUpdate(provider, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        setLocation(location, upload);
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                }, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // No location permission: the location stays unknown.
        }
    }

    private static void setLocation(final Location location, boolean upload) {
        mLastLocation = location;
        Global.setLocation(location.getLatitude(), location.getLongitude());
        if (upload && Auth.isLogin()) {
            // The update is a blocking request.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AuthController.updateLocation(location);
                    } catch (HttpRequest.HttpRequestException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    public static Location getLastLocation() {
        return mLastLocation;
    }

    /**
     * Great-circle distance in metres.
     */
    public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /**
     * Metres as shown to the user: "350m" below a kilometre, else "1.2km".
     */
    public static String getRelativeDistance(double distance) {
        if (distance < 1000) {
            return (int) distance + "m";
        }
        return String.format(Locale.US, "%.1fkm", distance / 1000);
    }

    /**
     * The place of the location (the last one when null) for the menu.
     */
    public static String getMenuInfo(Context context, Location location) {
        if (location == null) {
            location = mLastLocation;
        }
        if (location == null) {
            return "위치를 알 수 없습니다";
        }
        try {
            List<Address> list = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (list != null && !list.isEmpty()) {
                return list.get(0).getAddressLine(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return String.format(Locale.US, "%.4f, %.4f", location.getLatitude(), location.getLongitude());
    }
}
