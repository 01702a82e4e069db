/*
 * Tests that the settings screen, opened from the main menu, writes notification choices to the
 * default shared preferences. tap finds the list row whose adapter item is the same Preference
 * object as the one looked up by key, clicks it and lets the main looper run; a key with no row
 * fails the test.
 */
package com.peldenor.dongnaemon.android.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.peldenor.dongnaemon.android.AppTest;
import com.peldenor.dongnaemon.android.R;

import org.junit.Test;

public class SettingsActivityTest extends AppTest {

    // The settings from the menu write the notification choices MessageService reads.
    @Test
    public void notificationChoicesAreKept() throws Exception {
        MainActivity main = launchAs(member("minji@example.com", "민지"));
        menuRow(main, R.string.mnu_setting);
        SettingsActivity settings = follow(main, SettingsActivity.class);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);

        tap(settings, "notifications_new_follower");
        // The fallbacks are the opposite of the expected values, so each assert shows a value was
        // really stored or left at its default.
        assertFalse(pref.getBoolean("notifications_new_follower", true));
        assertTrue(pref.getBoolean("notifications_new_message", false));

        tap(settings, "notifications_on");
        assertFalse(pref.getBoolean("notifications_on", true));
        // Turning the master switch off disables the message choice that depends on it.
        assertFalse(settings.findPreference("notifications_new_message").isEnabled());
    }

    @SuppressWarnings("deprecation")
    private static void tap(SettingsActivity settings, String key) {
        Preference wanted = settings.findPreference(key);
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == wanted) {
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        }
        fail("no setting " + key);
    }
}
