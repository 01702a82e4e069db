/*
 * Turns the lobby reply's JSON into one plaza day: setup copies the day's date and its
 * neighbouring dates, then wraps each object of the items array in an Item. Each Item copies its
 * counts and like state and picks a Notice, Say or Article for its data according to data_type. It
 * keeps the data JSON, so writeToParcel can send it as a string and the parcel constructor
 * rebuilds the same kind of data object. The index and expanded fields are not read from the JSON
 * and are set only through their setters.
 */
package com.peldenor.dongnaemon.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One day of the plaza: its items and the dates of the days before and after.
 */
public class Plaza extends Model {
    private String date;
    private String prevDate;
    private String nextDate;
    /**
     * Starts empty and setup only appends to it, so a reply without an items array gives an empty
     * list.
     */
    private ArrayList<Item> items = new ArrayList<Item>();

    /**
     * Builds the plaza from the data of the lobby reply.
     */
    public static Plaza setup(JSONObject lobby) {
        Plaza plaza = new Plaza();
        plaza.date = optString(lobby, "date");
        plaza.prevDate = optString(lobby, "prev_date");
        plaza.nextDate = optString(lobby, "next_date");
        // A missing or non-array items value gives null, and the loop is skipped.
        JSONArray list = lobby.optJSONArray("items");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.optJSONObject(i);
                // Entries that are not JSON objects are dropped, so item positions may differ from
                // array positions.
                if (o != null) {
                    plaza.items.add(new Item(o));
                }
            }
        }
        return plaza;
    }

    public ArrayList<Item> getItems() {
        // Returns the list itself, so a caller's changes show in this plaza.
        return items;
    }

    public String getDate() {
        return date;
    }

    public String getPrevDate() {
        return prevDate;
    }

    public String getNextDate() {
        return nextDate;
    }

    /**
     * A plaza entry. Its data is a Notice, a Say or an Article by data type; the raw data JSON is
     * kept so a parcelled copy rebuilds it.
     */
    public static class Item implements Parcelable {
        private int id;
        private int plazaId;
        private String dataType;
        /**
         * Never null after setData, and it is what writeToParcel sends.
         */
        private JSONObject json;
        private Object data;
        private int cntLike;
        private int cntComment;
        private boolean liked;
        /**
         * index and expanded are client-side state that update leaves untouched when fresh server
         * data comes in.
         */
        private int index;
        private boolean expanded;

        public Item(JSONObject o) {
            update(o);
        }

        /**
         * Refreshes every field from an item object of the server.
         */
        public void update(JSONObject o) {
            id = o.optInt("id");
            plazaId = o.optInt("plaza_id");
            dataType = optString(o, "data_type");
            cntLike = o.optInt("cnt_like");
            cntComment = o.optInt("cnt_comment");
            liked = o.optBoolean("is_liked");
            // Must run after dataType is assigned, because setData chooses the data class from it.
            setData(o.optJSONObject("data"));
        }

        private void setData(JSONObject o) {
            // With no data object, the item still gets a data instance, built from an empty
            // object.
            json = o != null ? o : new JSONObject();
            // Any data type other than NOTICE or SAY, including an unknown one, becomes an
            // Article.
            if (dataType.equals("NOTICE")) {
                data = new Notice(json);
            } else if (dataType.equals("SAY")) {
                data = new Say(json);
            } else {
                data = new Article(json);
            }
        }

        public int getId() {
            return id;
        }

        public int getPlazaId() {
            return plazaId;
        }

        public String getDataType() {
            return dataType;
        }

        public Object getData() {
            return data;
        }

        public int getCntLike() {
            return cntLike;
        }

        public void setCntLike(int cntLike) {
            this.cntLike = cntLike;
        }

        public int getCntComment() {
            return cntComment;
        }

        public void setCntComment(int cntComment) {
            this.cntComment = cntComment;
        }

        public boolean isLiked() {
            return liked;
        }

        public void setLiked(boolean liked) {
            this.liked = liked;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public boolean isExpanded() {
            return expanded;
        }

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeInt(plazaId);
            dest.writeString(dataType);
            dest.writeInt(cntLike);
            dest.writeInt(cntComment);
            // The boolean is written as 1 or 0 and read back by comparing with 1.
            dest.writeInt(liked ? 1 : 0);
            dest.writeInt(index);
            // Sends the raw JSON text rather than the built data object, which is rebuilt on the
            // reading side.
            dest.writeString(json.toString());
        }

        /**
         * Reads the values in exactly the order writeToParcel wrote them. expanded is not in the
         * parcel, so a copy starts with it false.
         */
        private Item(Parcel in) {
            id = in.readInt();
            plazaId = in.readInt();
            dataType = in.readString();
            cntLike = in.readInt();
            cntComment = in.readInt();
            liked = in.readInt() == 1;
            index = in.readInt();
            try {
                setData(new JSONObject(in.readString()));
            } catch (JSONException e) {
                // Text that does not parse falls back to the null case of setData, so data is
                // still an object.
                setData(null);
            }
        }

        public static final Creator<Item> CREATOR = new Creator<Item>() {
            @Override
            public Item createFromParcel(Parcel in) {
                return new Item(in);
            }

            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }
        };
    }

    /**
     * The data of a plaza item that is neither a notice nor a say: a notice's fields and the
     * plaza section it belongs to.
     */
    public static class Article extends Notice {
        private String plazaTitle;

        /**
         * The notice fields come from Notice's constructor, and plaza_title is read from the same
         * object.
         */
        public Article(JSONObject json) {
            super(json);
            plazaTitle = optString(json, "plaza_title");
        }

        public String getPlazaTitle() {
            return plazaTitle;
        }
    }
}
