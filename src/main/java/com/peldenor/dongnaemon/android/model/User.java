/*
 * Holds one user's profile as received from the server: the JSON constructor unpacks a JSONObject
 * field by field, and toJSON writes the fields back out under the same keys. The static load
 * method fetches a user over HTTP and builds it through that constructor. hasFollower and
 * isBlocked(int) ask the server about this user's id and turn every failure into false. Heart
 * counts, the eight image slots and online status are worked out locally from the stored fields,
 * with no network call.
 */
package com.peldenor.dongnaemon.android.model;

import com.peldenor.dongnaemon.android.Global;
import com.peldenor.util.DateConverter;
import com.github.kevinsawicki.http.HttpRequest;
import com.peldenor.util.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Model, which supplies the optString helper that the JSON constructor calls.
 */
public class User extends Model {
    private static final String TAG = "User";

    /**
     * Public heart limit. setHeart and useHeart in this class take counts as given and never
     * compare them against this value.
     */
    public static final int MAX_HEART = 5;

    /**
     * Server id of the user. It stays 0 when the key is absent, and hasFollower and isBlocked(int)
     * send it as the id parameter.
     */
    private int id;
    private String nickname;
    private String email;
    private String phone;
    private String img_src;
    private String sex;
    private String dob;
    private String text;
    private String job;
    /**
     * Session string read from the 'sess' key and written back by toJSON, so a serialized User
     * carries it.
     */
    private String sess;
    private int cnt_heart;
    private int cnt_coin;
    /**
     * Timestamps such as nextheart_at, updated_at, location_at and lastactive_at are kept as the
     * raw strings received. Only lastactive_at is interpreted, by isLogin through DateConverter.
     */
    private String nextheart_at;
    private int cnt_today;
    private int cnt_total;
    private int cnt_following;
    private int cnt_follower;
    private String town1;
    private String town2;
    private String town3;
    private double town_latitude;
    private double town_longitude;
    private double latitude;
    private double longitude;
    private String updated_at;
    private String location_at;
    /**
     * isLogin compares this against exactly 1; any other value counts as inactive.
     */
    private int is_active;
    private String lastactive_at;
    /**
     * Eight fixed photo slots. addImage fills them in order and clearImages empties them; a null
     * slot counts as free.
     */
    private String img1;
    private String img2;
    private String img3;
    private String img4;
    private String img5;
    private String img6;
    private String img7;
    private String img8;
    /**
     * The JSON constructor never sets this; only setLatestSay does, so checkSay returns false for
     * a freshly parsed user.
     */
    private Say latestSay;
    /**
     * Kept as a boolean but received as an integer, as setIsBlocked shows. toJSON does not write
     * it.
     */
    private boolean is_blocked;
    private String facebookId;
    private String facebookToken;


    public User() {
    }

    /**
     * Each key is read in its own try block, so a missing or mistyped value leaves only that field
     * at its default (0, 0.0, null or false) and the rest still load. Failures are not reported,
     * and an empty object yields a User with id 0.
     */
    public User(JSONObject json) {
        try {
            setId(json.getInt("id"));
        } catch (JSONException e) {

        }

        try {
            setNickname(json.getString("nickname"));
        } catch (JSONException e) {

        }

        try {
            setEmail(json.getString("email"));
        } catch (JSONException e) {

        }

        try {
            setPhone(json.getString("phone"));
        } catch (JSONException e) {

        }

        try {
            // isNull is true for a missing key as well as for JSON null, so both cases store a
            // Java null. The image slots below use the same pattern, and addImage relies on null
            // to find free slots.
            setImgSrc(json.isNull("img_src") ? null : json.getString("img_src"));
        } catch (JSONException e) {

        }

        try {
            setSex(json.getString("sex"));
        } catch (JSONException e) {

        }

        try {
            setDob(json.getString("dob"));
        } catch (JSONException e) {

        }

        try {
            setText(json.getString("text"));
        } catch (JSONException e) {

        }

        try {
            setJob(json.getString("job"));
        } catch (JSONException e) {

        }

        try {
            setHeart(json.getInt("cnt_heart"));
        } catch (JSONException e) {

        }

        try {
            setCoin(json.getInt("cnt_coin"));
        } catch (JSONException e) {

        }

        try {
            setNextheartAt(json.getString("nextheart_at"));
        } catch (JSONException e) {

        }

        try {
            setCntFollowing(json.getInt("cnt_following"));
        } catch (JSONException e) {

        }

        try {
            setCntFollower(json.getInt("cnt_follower"));
        } catch (JSONException e) {

        }

        try {
            setCntToday(json.getInt("cnt_today"));
        } catch (JSONException e) {

        }

        try {
            setCntTotal(json.getInt("cnt_total"));
        } catch (JSONException e) {

        }

        try {
            // Town names go through private setters, so once the object is built only this
            // constructor can set them.
            setTown1(json.getString("town1"));
        } catch (JSONException e) {

        }

        try {
            setTown2(json.getString("town2"));
        } catch (JSONException e) {

        }

        try {
            setTown3(json.getString("town3"));
        } catch (JSONException e) {

        }

        try {
            setTownLatitude(json.getDouble("town_latitude"));
        } catch (JSONException e) {

        }

        try {
            setTownLongitude(json.getDouble("town_longitude"));
        } catch (JSONException e) {

        }

        try {
            setLatitude(json.getDouble("latitude"));
        } catch (JSONException e) {

        }

        try {
            setLongitude(json.getDouble("longitude"));
        } catch (JSONException e) {

        }

        try {
            setSess(json.getString("sess"));
        } catch (JSONException e) {

        }

        try {
            setUpdatedAt(json.getString("updated_at"));
        } catch (JSONException e) {

        }

        try {
            setLocationAt(json.getString("location_at"));
        } catch (JSONException e) {

        }

        try {
            setIsActive(json.getInt("is_active"));
        } catch (JSONException e) {

        }

        try {
            setLastactiveAt(json.getString("lastactive_at"));
        } catch (JSONException e) {

        }

        try {
            setImg1(json.isNull("img1") ? null : json.getString("img1"));
        } catch (JSONException e) {

        }

        try {
            setImg2(json.isNull("img2") ? null : json.getString("img2"));
        } catch (JSONException e) {

        }

        try {
            setImg3(json.isNull("img3") ? null : json.getString("img3"));
        } catch (JSONException e) {

        }

        try {
            setImg4(json.isNull("img4") ? null : json.getString("img4"));
        } catch (JSONException e) {

        }

        try {
            setImg5(json.isNull("img5") ? null : json.getString("img5"));
        } catch (JSONException e) {

        }

        try {
            setImg6(json.isNull("img6") ? null : json.getString("img6"));
        } catch (JSONException e) {

        }

        try {
            setImg7(json.isNull("img7") ? null : json.getString("img7"));
        } catch (JSONException e) {

        }

        try {
            setImg8(json.isNull("img8") ? null : json.getString("img8"));
        } catch (JSONException e) {

        }

        try {
            // Expects an integer flag. A missing or non-numeric value, such as a JSON boolean that
            // getInt cannot convert, throws here and leaves the default false.
            setIsBlocked(json.getInt("is_blocked"));
        } catch (JSONException e) {

        }

        // These two use the inherited optString helper instead of a try block, and store whatever
        // it returns directly.
        setFacebookId(optString(json, "facebook_id"));

        setFacebookToken(optString(json, "facebook_token"));
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getImgSrc() {
        return img_src;
    }

    public void setImgSrc(String img_src) {
        this.img_src = img_src;
    }

    public int getHeart() {
        return cnt_heart;
    }

    public void setHeart(int cnt_heart) {
        this.cnt_heart = cnt_heart;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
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

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public String getSess() {
        return sess;
    }

    public void setSess(String sess) {
        this.sess = sess;
    }

    public int getCoin() {
        return cnt_coin;
    }

    public void setCoin(int cnt_coin) {
        this.cnt_coin = cnt_coin;
    }

    public String getNextheartAt() {
        return nextheart_at;
    }

    public void setNextheartAt(String nextheart_at) {
        this.nextheart_at = nextheart_at;
    }

    public int getCntToday() {
        return cnt_today;
    }

    public void setCntToday(int cnt_today) {
        this.cnt_today = cnt_today;
    }

    public int getCntTotal() {
        return cnt_total;
    }

    public void setCntTotal(int cnt_total) {
        this.cnt_total = cnt_total;
    }

    public int getCntFollowing() {
        return cnt_following;
    }

    public void setCntFollowing(int cnt_following) {
        this.cnt_following = cnt_following;
    }

    public int getCntFollower() {
        return cnt_follower;
    }

    public void setCntFollower(int cnt_follower) {
        this.cnt_follower = cnt_follower;
    }

    public String getTown1() {
        return town1;
    }

    private void setTown1(String town1) {
        this.town1 = town1;
    }

    public String getTown2() {
        return town2;
    }

    private void setTown2(String town2) {
        this.town2 = town2;
    }

    public String getTown3() {
        return town3;
    }

    private void setTown3(String town3) {
        this.town3 = town3;
    }

    public double getTownLatitude() {
        return town_latitude;
    }

    public void setTownLatitude(double town_latitude) {
        this.town_latitude = town_latitude;
    }

    public double getTownLongitude() {
        return town_longitude;
    }

    public void setTownLongitude(double town_longitude) {
        this.town_longitude = town_longitude;
    }

    public String getUpdatedAt() {
        return updated_at;
    }

    public void setUpdatedAt(String updated_at) {
        this.updated_at = updated_at;
    }

    public String getLocationAt() {
        return location_at;
    }

    public void setLocationAt(String location_at) {
        this.location_at = location_at;
    }

    public int getIsActive() {
        return is_active;
    }

    public void setIsActive(int is_active) {
        this.is_active = is_active;
    }

    public String getLastactiveAt() {
        return lastactive_at;
    }

    public void setLastactiveAt(String lastactive_at) {
        this.lastactive_at = lastactive_at;
    }

    public String getImg1() {
        return img1;
    }

    public void setImg1(String src) {
        img1 = src;
    }

    public String getImg2() {
        return img2;
    }

    public void setImg2(String src) {
        img2 = src;
    }

    public String getImg3() {
        return img3;
    }

    public void setImg3(String src) {
        img3 = src;
    }

    public String getImg4() {
        return img4;
    }

    public void setImg4(String src) {
        img4 = src;
    }

    public String getImg5() {
        return img5;
    }

    public void setImg5(String src) {
        img5 = src;
    }

    public String getImg6() {
        return img6;
    }

    public void setImg6(String src) {
        img6 = src;
    }

    public String getImg7() {
        return img7;
    }

    public void setImg7(String src) {
        img7 = src;
    }

    public String getImg8() {
        return img8;
    }

    public void setImg8(String src) {
        img8 = src;
    }

    /**
     * True only when a Say is attached and its id is positive; a Say with id 0 counts as none.
     */
    public boolean checkSay() {
        return (latestSay != null && latestSay.getId() > 0);
    }

    public Say getLatestSay() {
        return latestSay;
    }

    public void setLatestSay(Say latestSay) {
        this.latestSay = latestSay;
    }

    public boolean isBlocked() {
        return is_blocked;
    }

    /**
     * Maps the server's integer flag: 1 gives true, and every other value, such as 0 or 2, gives
     * false.
     */
    public void setIsBlocked(int is_blocked) {
        if (is_blocked == 1) {
            this.is_blocked = true;
        } else {
            this.is_blocked = false;
        }
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getFacebookToken() {
        return facebookToken;
    }

    public void setFacebookToken(String facebookToken) {
        this.facebookToken = facebookToken;
    }

    public void getProfilePhotos() {

    }

    /**
     * Writes every instance field except latestSay and the blocked flag, under the same keys the
     * constructor reads. org.json's put drops a key whose value is null, so null strings are left
     * out rather than written as JSON null, and they read back as null. A NaN or infinite
     * coordinate makes put throw; the exception is printed and the partly filled object is
     * returned.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("nickname", nickname);
            json.put("email", email);
            json.put("phone", phone);
            json.put("img_src", img_src);
            json.put("sex", sex);
            json.put("dob", dob);
            json.put("text", text);
            json.put("job", job);
            json.put("cnt_heart", cnt_heart);
            json.put("cnt_coin", cnt_coin);
            json.put("nextheart_at", nextheart_at);
            json.put("cnt_today", cnt_today);
            json.put("cnt_total", cnt_total);
            json.put("cnt_following", cnt_following);
            json.put("cnt_follower", cnt_follower);
            json.put("town1", town1);
            json.put("town2", town2);
            json.put("town3", town3);
            json.put("town_latitude", town_latitude);
            json.put("town_longitude", town_longitude);
            json.put("latitude", latitude);
            json.put("longitude", longitude);
            json.put("sess", sess);
            json.put("updated_at", updated_at);
            json.put("location_at", location_at);
            json.put("is_active", is_active);
            json.put("lastactive_at", lastactive_at);
            json.put("img1", img1);
            json.put("img2", img2);
            json.put("img3", img3);
            json.put("img4", img4);
            json.put("img5", img5);
            json.put("img6", img6);
            json.put("img7", img7);
            json.put("img8", img8);
            json.put("facebook_id", facebookId);
            json.put("facebook_token", facebookToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Fetches the user with the given id and returns a User built by the JSON constructor. It
     * returns null when offline, when the request fails, when the body is not JSON, when it has no
     * 'data' object, or when 'data' is empty. The call blocks until the whole body is read.
     */
    public static User load(int id) {
        NetworkUtils network = new NetworkUtils();
        if (network.isConnected(Global.getContext())) {
            // The logged-in viewer's id is sent as user_id; when nobody is logged in it stays 0.
            int user_id = 0;
            User me = Auth.getUser();
            if (me != null)
                user_id = me.getId();

            // Both ids are concatenated into the query string as plain integers, so they need no
            // URL encoding.
            String request_url = "http://203.0.113.1:31000/user/get?id=" + id + "&user_id=" + user_id;

            try {
                HttpRequest req = HttpRequest.get(request_url);

                String json_data = req.body();
                if (json_data != null) {
                    try {
                        JSONObject object = new JSONObject(json_data);
                        // getJSONObject throws for a missing or non-object 'data'; the catch below
                        // handles that and the method ends by returning null.
                        JSONObject data = object.getJSONObject("data");
                        if (data != null && data.length() > 0) {
                            return new User(data);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (HttpRequest.HttpRequestException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Asks the server whether follower_id follows the user with this object's id. A false result
     * also covers being offline, an HTTP error, malformed JSON or a missing 'result' key, so
     * callers cannot tell those cases from a real no.
     */
    public boolean hasFollower(int follower_id) {
        NetworkUtils network = new NetworkUtils();
        if (network.isConnected(Global.getContext())) {
            String request_url = "http://203.0.113.1:31000/user/hasFollower?id=" + id + "&follower_id=" + follower_id;

            try {
                HttpRequest req = HttpRequest.get(request_url);

                String json_data = req.body();
                if (json_data != null) {
                    try {
                        JSONObject object = new JSONObject(json_data);
                        JSONObject data = object.getJSONObject("data");
                        if (data != null && data.length() > 0) {
                            if (data.getBoolean("result")) {
                                return true;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (HttpRequest.HttpRequestException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * is_active must be exactly 1 and the distance from lastactive_at must be below 60000. For
     * example, a distance of 59999 gives true and 60000 gives false.
     */
    public boolean isLogin() {
        // Counts as online only if active within the last minute
        if (is_active == 1 && DateConverter.timestampToDistance(lastactive_at) < 60000L)
            return true;
        return false;
    }

    /**
     * Asks the server about this user's id and the given user_id, separately from the cached flag
     * that isBlocked() returns. As in hasFollower, every failure path returns false, so false may
     * only mean no answer was available.
     */
    public boolean isBlocked(int user_id) {
        NetworkUtils network = new NetworkUtils();
        if (network.isConnected(Global.getContext())) {
            String request_url = "http://203.0.113.1:31000/user/is_blocked?id=" + id + "&user_id=" + user_id;

            try {
                HttpRequest req = HttpRequest.get(request_url);

                String json_data = req.body();
                if (json_data != null) {
                    try {
                        JSONObject object = new JSONObject(json_data);
                        JSONObject data = object.getJSONObject("data");
                        if (data != null && data.length() > 0) {
                            if (data.getBoolean("result")) {
                                return true;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (HttpRequest.HttpRequestException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * True when the balance covers the cost. With cnt_heart at 3, an amount of 3 passes and 4
     * fails; a zero or negative amount always passes.
     */
    public boolean canUseHeart(int amount) {
        if (cnt_heart >= amount)
            return true;
        return false;
    }

    /**
     * Deducts only when the balance is enough; otherwise the count stays unchanged and nothing
     * signals the refusal, so a caller that needs to know should check canUseHeart first. The
     * change is local to this object and nothing is sent to the server. With cnt_heart at 5,
     * useHeart(2) leaves 3, and a following useHeart(4) still leaves 3.
     */
    public void useHeart(int amount) {
        if (cnt_heart >= amount) {
            cnt_heart -= amount;
        }
    }

    /**
     * Empties all eight slots so the next addImage starts again at img1. Call it before re-adding
     * a full set so the order starts from the first slot.
     */
    public void clearImages() {
        this.setImg1(null);
        this.setImg2(null);
        this.setImg3(null);
        this.setImg4(null);
        this.setImg5(null);
        this.setImg6(null);
        this.setImg7(null);
        this.setImg8(null);
    }

    /**
     * Stores url in the first null slot from img1 to img8, so gaps fill first: with img1 null and
     * img2 set, the url goes to img1. When all eight slots are taken the url is dropped without
     * notice. A null url changes nothing, because the chosen slot stays null.
     */
    public void addImage(String url) {
        if (img1 == null) {
            this.img1 = url;
        } else if (img2 == null) {
            this.img2 = url;
        } else if (img3 == null) {
            this.img3 = url;
        } else if (img4 == null) {
            this.img4 = url;
        } else if (img5 == null) {
            this.img5 = url;
        } else if (img6 == null) {
            this.img6 = url;
        } else if (img7 == null) {
            this.img7 = url;
        } else if (img8 == null) {
            this.img8 = url;
        }
    }
}
