/*
 * Shop item model filled from one server JSON object. For most keys the constructor checks has()
 * and then calls a typed getter. When the value cannot be converted, the JSONException is printed
 * and the field keeps its Java default of 0, null or false. The English text fields, rank and list
 * use opt getters, which give an empty string, 0 or null when the key is missing. is_selling and
 * is_purchased arrive as integers, and only 1 becomes true.
 */
package com.peldenor.dongnaemon.android.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Item {
    private int id;
    private int category;
    private String code;
    private String type;
    private String method;
    private int priceCoin;
    private int priceHeart;
    private String title;
    private String desc;
    private String info;
    private String title_en;
    private String desc_en;
    private String info_en;
    private int amount;
    private boolean isSelling;
    private boolean isPurchased;
    private int remainingSec;
    private String expireAt;
    private int rank;
    /**
     * Nested array kept exactly as received, with no parsing into objects.
     */
    private JSONArray list;

    // 생성자
    public Item() {
    }

    /**
     * A key that is present but holds a value of the wrong kind, such as a non-numeric string for
     * price_coin, throws inside its try and leaves that field at its default while later keys are
     * still read.
     */
    public Item(JSONObject obj) {
        if (obj.has("id")) {
            try {
                this.setId(obj.getInt("id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (obj.has("category")) {
            try {
                this.setCategory(obj.getInt("category"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (obj.has("code")) {
            try {
                this.setCode(obj.getString("code"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (obj.has("type")) {
            try {
                this.setType(obj.getString("type"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (obj.has("method")) {
            try {
                this.setMethod(obj.getString("method"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (obj.has("price_coin")) {
            try {
                this.setPriceCoin(obj.getInt("price_coin"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (obj.has("price_heart")) {
            try {
                this.setPriceHeart(obj.getInt("price_heart"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (obj.has("title")) {
            try {
                this.setTitle(obj.getString("title"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (obj.has("info")) {
            try {
                this.setInfo(obj.getString("info"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (obj.has("desc")) {
            try {
                this.setDesc(obj.getString("desc"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The keys use hyphens, such as title-en. A missing key gives an empty string here, while
        // title, info and desc stay null when their keys are missing.
        this.setTitleEn(obj.optString("title-en"));
        this.setInfoEn(obj.optString("info-en"));
        this.setDescEn(obj.optString("desc-en"));

        if (obj.has("amount")) {
            try {
                this.setAmount(obj.getInt("amount"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (obj.has("is_selling")) {
            try {
                // Example: 1 gives true, while 0 or 2 give false. A value that getInt cannot
                // convert leaves the flag false.
                this.setSelling((obj.getInt("is_selling") == 1) ? true : false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (obj.has("is_purchased")) {
            try {
                this.setPurchased((obj.getInt("is_purchased") == 1) ? true : false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // remaining_sec and expire_at are stored as received, with no conversion between the two.
        if (obj.has("remaining_sec")) {
            try {
                this.setRemainingSec(obj.getInt("remaining_sec"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (obj.has("expire_at")) {
            try {
                this.setExpireAt(obj.getString("expire_at"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // optInt gives 0 when rank is missing or cannot be converted.
        this.setRank(obj.optInt("rank"));

        // optJSONArray gives null when list is missing or is not an array.
        this.setList(obj.optJSONArray("list"));
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public int getPriceCoin() {
        return priceCoin;
    }

    public void setPriceCoin(int priceCoin) {
        this.priceCoin = priceCoin;
    }

    public int getPriceHeart() {
        return priceHeart;
    }

    public void setPriceHeart(int priceHeart) {
        this.priceHeart = priceHeart;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getTitleEn() {
        return title_en;
    }

    public void setTitleEn(String title_en) {
        this.title_en = title_en;
    }

    public String getInfoEn() {
        return info_en;
    }

    public void setInfoEn(String info_en) {
        this.info_en = info_en;
    }

    public String getDescEn() {
        return desc_en;
    }

    public void setDescEn(String desc_en) {
        this.desc_en = desc_en;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean isSelling() {
        return isSelling;
    }

    public void setSelling(boolean isSelling) {
        this.isSelling = isSelling;
    }

    public boolean isPurchased() {
        return isPurchased;
    }

    public void setPurchased(boolean isPurchased) {
        this.isPurchased = isPurchased;
    }

    public int getRemainingSec() {
        return remainingSec;
    }

    public void setRemainingSec(int remainingSec) {
        this.remainingSec = remainingSec;
    }

    public String getExpireAt() {
        return expireAt;
    }

    public void setExpireAt(String expireAt) {
        this.expireAt = expireAt;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public JSONArray getList() {
        return list;
    }

    public void setList(JSONArray list) {
        this.list = list;
    }
}
