/*
 * Holds one Moim record read from a JSON object with snake_case keys, with helpers for images,
 * attendance and timing. The JSON constructor hands the object to fromJson. fromJson fills each
 * field through its setter and substitutes a default for any absent key. The no-arg constructor
 * sets similar empty values for building a record by hand. The six image fields act as ordered
 * slots: the img setters turn the text "null" into a real null, and addImage then fills the first
 * null slot.
 */
package com.peldenor.dongnaemon.android.model;

import java.util.Calendar;

import org.json.JSONObject;

public class Moim {
    private int id;
    private int userId;
    private String userName;
    private String title;
    private String content;
    private double latitude;
    private double longitude;
    private String town;
    private String address;
    private String meetAt;
    private int priceOrig;
    private int priceDiscount;
    private int cntAttendee;
    private int maxAttendee;
    private int cntComment;
    /**
     * Six image slots where null marks a free slot; addImage fills them in order from img1 to
     * img6.
     */
    private String img1;
    private String img2;
    private String img3;
    private String img4;
    private String img5;
    private String img6;
    private String createdAt;
    private String updatedAt;
    private boolean attended = false;
    private int itemId;
    private int storeId;
    private int discount;

    /**
     * Builds an empty record: strings are "", image slots null and numbers 0. id is not set here
     * and keeps Java's default of 0. Latitude and longitude are 0 here, unlike in fromJson, which
     * defaults them to fixed coordinates.
     */
    public Moim() {
        setUserId(0);
        setUserName("");
        setTitle("");
        setContent("");
        setLatitude(0);
        setLongitude(0);
        setTown("");
        setAddress("");
        setMeetAt("");
        setPriceOrig(0);
        setPriceDiscount(0);
        setCntAttendee(0);
        setMaxAttendee(0);
        setCntComment(0);
        setImg1(null);
        setImg2(null);
        setImg3(null);
        setImg4(null);
        setImg5(null);
        setImg6(null);
        setCreatedAt("");
        setUpdatedAt("");
        setAttended(false);

        setStoreId(0);
        setItemId(0);
        setDiscount(0);
    }


    /**
     * All fields come from fromJson; the reference it returns is not needed here.
     */
    public Moim(JSONObject jsonObject) {
        fromJson(jsonObject);
    }

    /**
     * Each key is read with an opt method, so an absent key yields the given default instead of
     * throwing. For numbers, a value that can't be read as a number also yields the default.
     */
    private Moim fromJson(JSONObject jsonObject) {
        setId(jsonObject.optInt("id", 0));
        setUserId(jsonObject.optInt("user_id", 0));
        setUserName(jsonObject.optString("user_name", ""));
        setTitle(jsonObject.optString("title", ""));
        setContent(jsonObject.optString("content", ""));
        // Absent coordinates default to these fixed values rather than to 0 as in the no-arg
        // constructor.
        setLatitude(jsonObject.optDouble("latitude", 37.566534));
        setLongitude(jsonObject.optDouble("longitude", 126.977971));
        setTown(jsonObject.optString("town", ""));
        setAddress(jsonObject.optString("address", ""));
        setMeetAt(jsonObject.optString("meet_at", ""));
        setPriceOrig(jsonObject.optInt("price_orig", 0));
        setPriceDiscount(jsonObject.optInt("price_discount", 0));
        setCntAttendee(jsonObject.optInt("cnt_attendee", 0));
        setMaxAttendee(jsonObject.optInt("max_attendee", 0));
        setCntComment(jsonObject.optInt("cnt_comment", 0));
        // Image keys default to null, and a value given as the text "null" also becomes null in
        // the setter, so both count as free slots for addImage.
        setImg1(jsonObject.optString("img_1", null));
        setImg2(jsonObject.optString("img_2", null));
        setImg3(jsonObject.optString("img_3", null));
        setImg4(jsonObject.optString("img_4", null));
        setImg5(jsonObject.optString("img_5", null));
        setImg6(jsonObject.optString("img_6", null));
        setCreatedAt(jsonObject.optString("created_at", ""));
        setUpdatedAt(jsonObject.optString("updated_at", ""));
        setAttended(jsonObject.optBoolean("attended", false));

        setStoreId(jsonObject.optInt("store_id", 0));
        setItemId(jsonObject.optInt("item_id", 0));
        setDiscount(jsonObject.optInt("discount", 0));

        return this;
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getMeetAt() {
        return meetAt;
    }

    public void setMeetAt(String meetAt) {
        this.meetAt = meetAt;
    }

    public int getPriceOrig() {
        return priceOrig;
    }

    public void setPriceOrig(int priceOrig) {
        this.priceOrig = priceOrig;
    }

    public int getPriceDiscount() {
        return priceDiscount;
    }

    public void setPriceDiscount(int priceDiscount) {
        this.priceDiscount = priceDiscount;
    }

    public int getCntAttendee() {
        return cntAttendee;
    }

    public void setCntAttendee(int cntAttendee) {
        this.cntAttendee = cntAttendee;
    }

    public int getMaxAttendee() {
        return maxAttendee;
    }

    public void setMaxAttendee(int maxAttendee) {
        this.maxAttendee = maxAttendee;
    }

    public int getCntComment() {
        return cntComment;
    }

    public void setCntComment(int cntComment) {
        this.cntComment = cntComment;
    }

    public String getImg1() {
        return img1;
    }

    public void setImg1(String img1) {
        // The word "null" in any letter case is stored as a real null; every other value,
        // including "", is stored as given.
        this.img1 = (img1 != null) && (img1.equalsIgnoreCase("null")) ? null : img1;
    }

    public String getImg2() {
        return img2;
    }

    public void setImg2(String img2) {
        this.img2 = (img2 != null) && (img2.equalsIgnoreCase("null")) ? null : img2;
    }

    public String getImg3() {
        return img3;
    }

    public void setImg3(String img3) {
        this.img3 = (img3 != null) && (img3.equalsIgnoreCase("null")) ? null : img3;
    }

    public String getImg4() {
        return img4;
    }

    public void setImg4(String img4) {
        this.img4 = (img4 != null) && (img4.equalsIgnoreCase("null")) ? null : img4;
    }

    public String getImg5() {
        return img5;
    }

    public void setImg5(String img5) {
        this.img5 = (img5 != null) && (img5.equalsIgnoreCase("null")) ? null : img5;
    }

    public String getImg6() {
        return img6;
    }

    public void setImg6(String img6) {
        this.img6 = (img6 != null) && (img6.equalsIgnoreCase("null")) ? null : img6;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getTown() {
        return town;
    }

    public void setTown(String town) {
        this.town = town;
    }

    public boolean isAttended() {
        return attended;
    }

    public void setAttended(boolean attended) {
        this.attended = attended;
    }

    /**
     * Goes through the setters, so every slot ends null and addImage starts again from img1.
     */
    public void clearImages() {
        setImg1(null);
        setImg2(null);
        setImg3(null);
        setImg4(null);
        setImg5(null);
        setImg6(null);
    }

    /**
     * Puts imgUrl into the first null slot, scanning img1 to img6, so an earlier gap is filled
     * before later slots. With all six taken the URL is silently dropped. It assigns the fields
     * directly, skipping the setters' "null"-text check, so the text "null" passed here occupies a
     * slot.
     */
    public void addImage(String imgUrl) {
        if (img1 == null) {
            img1 = imgUrl;
        } else if (img2 == null) {
            img2 = imgUrl;
        } else if (img3 == null) {
            img3 = imgUrl;
        } else if (img4 == null) {
            img4 = imgUrl;
        } else if (img5 == null) {
            img5 = imgUrl;
        } else if (img6 == null) {
            img6 = imgUrl;
        }
    }

    public boolean canAttend(){
        // The comparison is strict: with 5 attendees and a maximum of 5 it returns false. The
        // default maximum of 0 makes it false for every non-negative count.
        return (cntAttendee < maxAttendee);
    }

    /**
     * Returns true only while the current minute, as text, sorts strictly before meetAt. An empty
     * meetAt, the default, gives false because any non-empty string compares greater than "".
     */
    public boolean isAvailable() {
        Calendar c = Calendar.getInstance();
        // Zero-padded fields with seconds fixed at :00 make text order match time order, but only
        // against a meetAt in this same layout. Calendar months start at 0, hence the +1.
        String today = String.format("%04d-%02d-%02d %02d:%02d:00", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        return (today.compareTo(getMeetAt()) < 0);

    }

    public int getStoreId() {
        return storeId;
    }

    public void setStoreId(int storeId) {
        this.storeId = storeId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public int getItemId() {
        return itemId;
    }

    public int getDiscount() {
        return discount;
    }

    public void setDiscount(int discount) {
        this.discount = discount;
    }
}
