/*
 * WebView calls onShowCustomView when the page's video goes full screen. The view it passes is
 * placed in videoLayout, nonVideoLayout is hidden and the listener is told. onHideCustomView
 * reverses each step and hands focus back to the surface. Only one custom view is held at a time.
 */
package aab.descargarmusica.util;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/** Shows the page's full-screen video in videoLayout in place of nonVideoLayout. */
public class VideoChromeClient extends WebChromeClient {

    public interface FullscreenListener {
        void onFullscreen(boolean isFullscreen);
    }

    private final LinearLayout nonVideoLayout;
    private final RelativeLayout videoLayout;
    private final View loadingView;
    private final VideoSurface surface;
    private FullscreenListener fullscreenListener;
    /**
     * customView and customViewCallback are non-null exactly while a video is full screen.
     */
    private View customView;
    private CustomViewCallback customViewCallback;

    public VideoChromeClient(LinearLayout nonVideoLayout, RelativeLayout videoLayout, View loadingView, VideoSurface surface) {
        this.nonVideoLayout = nonVideoLayout;
        this.videoLayout = videoLayout;
        this.loadingView = loadingView;
        this.surface = surface;
    }

    public void setFullscreenListener(FullscreenListener listener) {
        fullscreenListener = listener;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (customView != null) {
            // A second request while one is shown is declined by telling WebView at once that it
            // was hidden.
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        nonVideoLayout.setVisibility(View.GONE);
        videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoLayout.setVisibility(View.VISIBLE);
        if (fullscreenListener != null) {
            fullscreenListener.onFullscreen(true);
        }
    }

    @Override
    public void onHideCustomView() {
        // Ignored when nothing is shown, so repeated hide calls do nothing.
        if (customView == null) {
            return;
        }
        videoLayout.setVisibility(View.GONE);
        videoLayout.removeView(customView);
        // State is cleared before the callback runs, so a call back into onHideCustomView from it
        // returns early.
        customView = null;
        CustomViewCallback callback = customViewCallback;
        customViewCallback = null;
        if (callback != null) {
            callback.onCustomViewHidden();
        }
        nonVideoLayout.setVisibility(View.VISIBLE);
        // Focus returns to the surface only when it is a View, such as VideoWebview.
        if (surface instanceof View) {
            ((View) surface).requestFocus();
        }
        if (fullscreenListener != null) {
            fullscreenListener.onFullscreen(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        // Falls back to WebChromeClient's own view when no loading view was given.
        return loadingView != null ? loadingView : super.getVideoLoadingProgressView();
    }
}
