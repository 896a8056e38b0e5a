/*
 * A web view that loads an extractor's page and watches the page's requests for the first media
 * URL. Requests are checked in shouldInterceptRequest and onLoadResource, and typed downloads
 * through the download listener. A 20-second timeout and load errors both feed retry(); a found
 * URL or a final failure calls end() and the listener once. The finished flag keeps late callbacks
 * from reporting twice.
 */
package app.milevex.util;

import app.milevex.model.Extractor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.Locale;

/**
 * A web view that opens an extractor's page for an item and reports the first media URL the page
 * requests. A page that fails or shows no media within the timeout is loaded again, up to MAX_TRIES.
 */
public class WebViewHelper extends WebView {

    public interface WebViewListener {
        void onFinished(String url, WebViewHelper webView);

        void onError(String url, WebViewHelper webView);

        void onProgress(int tryNo, WebViewHelper webView);
    }

    public static final int MAX_TRIES = 3;
    public static final long TIMEOUT_MS = 20000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The timeout retries the page URL itself, while a load error retries with the failing URL.
     */
    private final Runnable timeout = () -> retry(getPageUrl());
    private WebViewListener listener;
    private String pageUrl;
    private int tryNo;
    /**
     * Set by end(), so later finds, errors and timeouts are ignored until the next load().
     */
    private boolean finished;

    @SuppressLint("SetJavaScriptEnabled")
    public WebViewHelper(Context context) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        setWebViewClient(new MediaClient());
        // Pages that trigger a download are checked by MIME type, which catches media whose URL
        // has no known extension.
        setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            if (mimeType != null && (mimeType.startsWith("audio/") || mimeType.startsWith("video/"))) {
                found(url);
            }
        });
    }

    public void setListener(WebViewListener listener) {
        this.listener = listener;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    /** Opens the extractor's page for the item: its url pattern with the item's id in place of %s. */
    public void load(Extractor extractor, String url) {
        // Resets the try count and the finished flag, so the same view can be reused for another
        // item.
        tryNo = 1;
        finished = false;
        if (extractor.url == null) {
            // With no URL pattern, the failure is posted, so the listener gets onError only after
            // load() returns.
            handler.post(() -> fail(url));
            return;
        }
        // A pattern with %s is filled by String.format, and any other pattern has the id appended:
        // "p/%s" or "p/" with "abc" both give "p/abc".
        pageUrl = extractor.url.contains("%s") ? String.format(extractor.url, url) : extractor.url + url;
        open();
    }

    public static boolean isMediaUrl(String url) {
        // The extension is checked on the path before any query, and the MIME markers anywhere:
        // "a/b/Song.MP3?t=1" matches through ".mp3", and a URL with "mime=audio" in its query also
        // matches.
        String lower = url.toLowerCase(Locale.ROOT);
        int query = lower.indexOf('?');
        String path = query >= 0 ? lower.substring(0, query) : lower;
        return path.endsWith(".mp3") || path.endsWith(".mp4") || path.endsWith(".m4a")
                || lower.contains("mime=audio") || lower.contains("mime=video");
    }

    private void open() {
        // Replaces any pending timeout, so each try gets a full 20 seconds.
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, TIMEOUT_MS);
        loadUrl(pageUrl);
    }

    private void retry(String failedUrl) {
        if (finished) {
            return;
        }
        // tryNo starts at 1 and each retry raises it, so the third error or timeout in a row calls
        // fail() instead of reloading.
        if (tryNo >= MAX_TRIES) {
            fail(failedUrl);
            return;
        }
        tryNo++;
        if (listener != null) {
            listener.onProgress(tryNo, this);
        }
        open();
    }

    private void found(final String url) {
        // shouldInterceptRequest runs off the main thread, so the report is posted to the main
        // looper, where the finished flag and the listener are used.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(() -> found(url));
            return;
        }
        if (finished) {
            return;
        }
        end();
        if (listener != null) {
            listener.onFinished(url, this);
        }
    }

    private void fail(String url) {
        if (finished) {
            return;
        }
        end();
        if (listener != null) {
            listener.onError(url, this);
        }
    }

    private void end() {
        finished = true;
        handler.removeCallbacks(timeout);
        // Stops the page so it makes no more requests after the result.
        stopLoading();
    }

    private class MediaClient extends WebViewClient {

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (isMediaUrl(url)) {
                found(url);
                // Answers the media request with an empty body, so the page does not download the
                // media itself.
                return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
            }
            return null;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            if (isMediaUrl(url)) {
                found(url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            retry(failingUrl);
        }
    }
}
