package com.peldenor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KVDBTest {

    @Test
    public void valuesSurviveAReopenedDatabase() throws Exception {
        KVDB db = KVDB.getInstance(RuntimeEnvironment.getApplication());
        db.setJSON("user", new JSONObject().put("id", 7).put("nickname", "동네"));
        db.setBoolean("is_login", true);
        db.setString("is_login", "false");
        db.close();

        KVDB reopened = KVDB.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("동네", reopened.getJSON("user").getString("nickname"));
        assertFalse(reopened.getBoolean("is_login"));
        reopened.delete("user");
        assertFalse(reopened.exist("user"));
    }
}
