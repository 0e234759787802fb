/*
 * Opens a WebView as the activity's only content and loads the URL from the "inner_adx_url" intent
 * extra, with no back handling or saved-state restore.
 */
package com.tp.adx.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the URL in the extra "inner_adx_url" in a WebView.
 */
public class InnerWebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("inner_adx_url"));
    }
}
