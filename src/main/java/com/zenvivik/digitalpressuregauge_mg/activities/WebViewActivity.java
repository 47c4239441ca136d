/*
 * Shows a full-screen web page with the title bar hidden. JavaScript is on, local file access is
 * off, and a loading dialog covers the time from page start until the page finishes. The WebView
 * is destroyed together with the activity.
 */
package com.zenvivik.digitalpressuregauge_mg.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvivik.digitalpressuregauge_mg.R;
import com.zenvivik.digitalpressuregauge_mg.util.LoadingDialog;

public class WebViewActivity extends BaseActivity {


    private WebView webView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_webview);
        hideTitleBar();
        webView = findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Turns off access to local files, including file-URL access to other files or origins.
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Each page start shows the loading dialog and each page finish dismisses it,
                // through LoadingDialog's static helpers.
                LoadingDialog.dismissLoading();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                LoadingDialog.showLoading(WebViewActivity.this);
            }
        });
        webView.loadUrl("http://www.manufacturer.example");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // Releases the WebView's resources once the activity is destroyed.
            webView.destroy();
        }
    }
}
