/*
 * This test sends a Plaza.Item built from JSON through an Android Parcel and checks that each
 * field comes back. That includes the index set after construction and the nested say, which is
 * rebuilt as a Say.
 */
package com.peldenor.dongnaemon.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import com.peldenor.dongnaemon.android.AppTest;

public class PlazaItemTest extends AppTest {

    // The detail screen gets a parcelled copy; its like event finds the row by the index.
    @Test
    public void itemSurvivesAParcel() throws Exception {
        JSONObject json = new JSONObject()
                .put("id", 11).put("plaza_id", 4).put("data_type", "SAY")
                .put("cnt_like", 3).put("cnt_comment", 2).put("is_liked", true)
                .put("data", new JSONObject().put("id", 9).put("body", "동네 소문"));
        Plaza.Item item = new Plaza.Item(json);
        // The index is not in the JSON, so the parcel must carry it on its own.
        item.setIndex(5);

        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The read position is rewound to the start before reading, since writing leaves it at the
        // end.
        parcel.setDataPosition(0);
        Plaza.Item copy = Plaza.Item.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(11, copy.getId());
        assertEquals(4, copy.getPlazaId());
        assertEquals("SAY", copy.getDataType());
        assertEquals(3, copy.getCntLike());
        assertEquals(2, copy.getCntComment());
        assertTrue(copy.isLiked());
        assertEquals(5, copy.getIndex());
        // With data type "SAY", the copy's data comes back as a Say with its body.
        assertEquals("동네 소문", ((Say) copy.getData()).getBody());
    }
}
