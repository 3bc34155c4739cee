package com.zalrebex.runo.screens.webview;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the web page of the extra WEB_VIEW_URI inside the app; links open in the same view.
 */
public class WebViewActivity extends AppCompatActivity {

    public static final String WEB_VIEW_URI = "com.zalrebex.runo.WEB_VIEW_URI";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(WEB_VIEW_URI));
    }
}
