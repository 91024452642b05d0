/*
 * Shows the page named by the "url" extra in a WebView with JavaScript on and the cache bypassed,
 * keeping link navigation inside the view.
 */
package com.lanvazo.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvazo.R;

public class WebViewActivity extends Activity {

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        setContentView(R.layout.activity_webview);
        WebView webView = findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load each clicked link itself instead of
                // passing it to another app.
                return false;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes every load come from the network, so the page is always current.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.loadUrl(url);
    }
}
