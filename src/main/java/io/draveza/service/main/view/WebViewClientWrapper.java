/*
 * Forwards WebView callbacks to an optional inner client, then tells a listener when a page starts
 * and when it finishes loading.
 */
package io.draveza.service.main.view;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Wraps a WebView's client: the client still gets its calls, and the listener hears page starts
 * and ends.
 */
public class WebViewClientWrapper extends WebViewClient {
    public interface WebViewListener {
        void onPageStarted(WebView view);

        void onPageFinished(WebView view);
    }

    private final WebViewClient client;
    private final WebViewListener listener;

    public WebViewClientWrapper(WebViewClient client, WebViewListener listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // With no inner client this returns false, so the WebView loads the URL itself.
        return client != null && client.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (client != null) {
            // The inner client runs first, so the listener hears of the page after it. The
            // listener has no null check and must be given.
            client.onPageStarted(view, url, favicon);
        }
        listener.onPageStarted(view);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (client != null) {
            client.onPageFinished(view, url);
        }
        listener.onPageFinished(view);
    }
}
