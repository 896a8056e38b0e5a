/*
 * Opens a screen that is nothing but a web view playing one video. start() puts the video id into
 * the intent. onCreate builds a PlainVideoWebview with a VideoSurface.VideoClient and loads that
 * id against the configured base URL. The lifecycle methods pass pause, resume and destroy on to
 * the view.
 */
package aab.descargarmusica;

import aab.descargarmusica.util.PlainVideoWebview;
import aab.descargarmusica.util.VideoSurface;
import app.milevex.AppContext;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** Shows a video's embed page on its own screen. */
public class WatchActivity extends AppCompatActivity {
    public static final String EXTRA_VIDEO_ID = "videoId";

    private PlainVideoWebview webView;

    public static void start(Activity activity, String videoId) {
        Intent intent = new Intent(activity, WatchActivity.class);
        intent.putExtra(EXTRA_VIDEO_ID, videoId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new PlainVideoWebview(this);
        webView.setWebViewClient(new VideoSurface.VideoClient());
        setContentView(webView);
        // getStringExtra gives null when the activity was started without a videoId extra, as
        // happens when start() was not used.
        webView.loadVideo(AppContext.getInstance().component.settings.baseUrl, getIntent().getStringExtra(EXTRA_VIDEO_ID));
    }

    @Override
    protected void onPause() {
        // The view is paused before the activity's own pause and destroyed before super.onDestroy,
        // while on resume it follows super, so the view's lifecycle nests inside the activity's.
        webView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
