/*
 * Checks the help and info screen a guest reaches from the menu: the app's current version beside
 * the latest one from the stub store, the five page buttons, and the contact button. The page
 * helper taps a button and follows the started WebviewActivity. It checks the URL the WebView was
 * last asked to load, fetches that URL itself to check the page title, then presses back and
 * expects the activity to finish.
 */
package com.peldenor.dongnaemon.android.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;

import com.peldenor.dongnaemon.android.AppTest;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.MainActivity;
import com.peldenor.dongnaemon.android.activity.WebviewActivity;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

public class InfoFragmentTest extends AppTest {

    // A guest opens help and info from the menu: both versions, the five pages from the server, and a prefilled contact e-mail.
    @Test
    public void helpPagesVersionsAndContact() throws Exception {
        synchronized (server.store()) {
            // The latest version is set to 1.1 in the store, unlike the app's own 1.0, so the two
            // fields can be told apart.
            server.store().appVersion = "1.1";
        }
        MainActivity main = launch();
        menuRow(main, R.string.mnu_help_info);
        View info = top(main).getView();
        assertEquals("1.0", text(info, R.id.info_txt_version_current));
        // The latest version comes from the server and so is waited for, while the current one is
        // read at once.
        waitFor("the latest version", () -> text(info, R.id.info_txt_version_latest).equals("1.1"));

        page(main, info, R.id.info_btn_notice, "notice", "공지사항");
        page(main, info, R.id.info_btn_faq, "faq", "자주 묻는 질문");
        page(main, info, R.id.info_btn_tou, "tou", "이용약관");
        page(main, info, R.id.info_btn_privacy, "privacy", "개인정보 처리방침");
        page(main, info, R.id.info_btn_lbs, "lbs", "위치기반서비스 이용약관");

        info.findViewById(R.id.info_btn_contact).performClick();
        // The contact button starts a chooser that wraps a send intent, and the mail intent is
        // taken from the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"help@support.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("[문의하기] 동네몬 문의", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body must start with the device's make and model and the version line. Only that
        // start is checked, and the rest of the body is free.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                "기기 : " + Build.MANUFACTURER + " " + Build.MODEL + "\n버전 : 1.0 (1)\n"));
    }

    /** Taps a page button: the web view loads the page's address, where the server serves that page. */
    private void page(MainActivity main, View info, int button, String name, String title) throws Exception {
        info.findViewById(button).performClick();
        WebviewActivity web = follow(main, WebviewActivity.class);
        String url = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
        // Only the last path segment differs from page to page.
        assertEquals("http://203.0.113.1:31000/webview/" + name, url);
        // Fetched as the web view would, through the proxy setting that leads to the replacement server.
        try (InputStream in = new URL(url).openStream()) {
            // The \A delimiter makes next() return the whole stream as one token.
            String html = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
            assertTrue(html, html.contains("<title>" + title + "</title>"));
        }
        web.findViewById(R.id.btn_webview_ab_back).performClick();
        // The back button finishes the web activity, so the next page call starts from the info
        // screen again.
        assertTrue(web.isFinishing());
    }
}
