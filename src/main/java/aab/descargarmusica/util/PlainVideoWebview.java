/*
 * A web view with JavaScript enabled that loads a video's embed page, built from a base URL and
 * the video id.
 */
package aab.descargarmusica.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

/** A web view that loads a video's embed page from the API server. */
public class PlainVideoWebview extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public PlainVideoWebview(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }

    public void loadVideo(String baseUrl, String videoId) {
        // The check puts exactly one slash between the base and "embed/".
        loadUrl(baseUrl + (baseUrl.endsWith("/") ? "" : "/") + "embed/" + videoId);
    }
}
