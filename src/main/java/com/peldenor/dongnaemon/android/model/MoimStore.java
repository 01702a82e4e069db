/*
 * Value object for a moim venue, filled once from a JSON object in the constructor and read
 * through getters, with no setters. Missing keys do not throw: numbers default to 0 through optInt
 * and optDouble, and strings default to "" through Model.optString, which also maps JSON null to
 * "".
 */
package com.peldenor.dongnaemon.android.model;

import org.json.JSONObject;

/**
 * A venue a moim can be held at, with its seats, opening hours and photos.
 */
public class MoimStore extends Model {
    private int id;
    private String title;
    private String town;
    private String address;
    private double latitude;
    private double longitude;
    private int seat;
    private int maxAttend;
    private String timeStart;
    private String timeEnd;
    /**
     * Six image slots read from keys img1 to img6; getImg1 to getImg6 return indices 0 to 5.
     */
    private String[] img = new String[6];

    public MoimStore(JSONObject json) {
        id = json.optInt("id");
        title = optString(json, "title");
        town = optString(json, "town");
        address = optString(json, "address");
        // The explicit 0 makes a missing coordinate read as 0.0 instead of optDouble's
        // one-argument default of NaN.
        latitude = json.optDouble("latitude", 0);
        longitude = json.optDouble("longitude", 0);
        seat = json.optInt("seat");
        maxAttend = json.optInt("max_attend");
        timeStart = optString(json, "time_start");
        timeEnd = optString(json, "time_end");
        for (int i = 0; i < img.length; i++) {
            // i + 1 maps the zero-based slot to the key name, so i = 0 reads "img1" and i = 5
            // reads "img6"; an absent key leaves "" in that slot.
            img[i] = optString(json, "img" + (i + 1));
        }
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getTown() {
        return town;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getSeat() {
        return seat;
    }

    public int getMaxAttend() {
        return maxAttend;
    }

    public String getTimeStart() {
        return timeStart;
    }

    public String getTimeEnd() {
        return timeEnd;
    }

    public String getImg1() {
        return img[0];
    }

    public String getImg2() {
        return img[1];
    }

    public String getImg3() {
        return img[2];
    }

    public String getImg4() {
        return img[3];
    }

    public String getImg5() {
        return img[4];
    }

    public String getImg6() {
        return img[5];
    }
}
