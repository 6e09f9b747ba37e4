/*
 * Pairs a WebView with a WebViewClient, both fixed at construction and handed back unchanged by
 * the two getters.
 */
package io.draveza.service.main.data;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView to track and the client it had.
 */
public class WebViewInfo {
    private final WebView webView;
    private final WebViewClient webViewClient;

    public WebViewInfo(WebView webView, WebViewClient webViewClient) {
        this.webView = webView;
        this.webViewClient = webViewClient;
    }

    public WebView getWebView() {
        return webView;
    }

    public WebViewClient getWebViewClient() {
        return webViewClient;
    }
}
