/*
 * Lets callers load an embed page without knowing the web view type; its client keeps page
 * navigation inside the web view.
 */
package aab.descargarmusica.util;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/** A view that plays a video's embed page. */
public interface VideoSurface {

    void loadVideo(String baseUrl, String videoId);

    /** Keeps the page's navigation inside the web view instead of handing it to a browser. */
    class VideoClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load the URL itself.
            return false;
        }
    }
}
