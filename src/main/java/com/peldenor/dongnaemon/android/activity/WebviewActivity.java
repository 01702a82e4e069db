/*
 * Shows the page named by the url extra in an in-app WebView, with JavaScript on and zoom off. The
 * title bar follows the loaded page's title, and a progress bar shows while pages load. Links
 * whose host contains dongnaemon stay in the WebView; all others go to an external app through
 * ACTION_VIEW. Back first steps through the WebView's history and leaves the activity only when
 * there is none.
 */
package com.peldenor.dongnaemon.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldenor.dongnaemon.android.R;

public class WebviewActivity extends Activity {

    private WebView mWebView;
    private TextView mTextTitle;
    private ProgressBar mPbLoading;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        mTextTitle = (TextView) findViewById(R.id.txt_webview_ab_title);
        mPbLoading = (ProgressBar) findViewById(R.id.webview_ab_pb);

        mWebView = (WebView) findViewById(R.id.webView);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setSupportMultipleWindows(false);
        settings.setSupportZoom(false);

        // Both clients are inner classes, so they can drive this activity's title text and
        // progress bar.
        MyWebViewClient webviewClient = new MyWebViewClient();
        MyWebChromeClient webchromeClient = new MyWebChromeClient();
        mWebView.setWebViewClient(webviewClient);
        mWebView.setWebChromeClient(webchromeClient);

        ImageButton btnClose = (ImageButton) findViewById(R.id.btn_webview_ab_back);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent startIntent = getIntent();
        if (startIntent != null) {
            final String url = startIntent.getStringExtra("url");
            loadUrl(url);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        boolean result;
        // Back is consumed while there is page history. For example, after following two links,
        // two presses go back and the third reaches the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    private void loadUrl(final String url) {
        mWebView.loadUrl(url);
    }

    /**
     * Only toggles visibility; both clients call it, often repeatedly.
     */
    private void showLoading(boolean show) {
        if (show) {
            mPbLoading.setVisibility(View.VISIBLE);
        } else {
            mPbLoading.setVisibility(View.GONE);
        }
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // False lets the WebView load the link itself. True means it was handed to another
            // app, or that none could take it.
            boolean result = false;
            Uri domain = Uri.parse(url);
            String host = domain.getHost();
            // Links without a host (e.g. tel:, mailto:) or outside the site open externally
            if (host == null || !host.contains("dongnaemon")) {
                // The spinner is hidden because the WebView will not load this link.
                showLoading(false);
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // No app handles the link: the page stays as it is.
                    e.printStackTrace();
                }

                result = true;
            }
            return result;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            showLoading(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            showLoading(false);
            // A later finished page replaces any error title set by onReceivedError.
            mTextTitle.setText(view.getTitle());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showLoading(false);
            // The fixed error text replaces the page title and stays until the next page finishes.
            mTextTitle.setText("오류 발생");
        }
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Shows the bar on every progress report, including the final one; hiding is left to
            // onPageFinished and onReceivedError.
            showLoading(true);
        }
    }
}
