/*
 * Flowable wrapping one WebView extraction. On subscription it creates a WebViewHelper and
 * attaches a WebViewCallback, which later emits the item once and completes. It then reports stage
 * 0 and loads the extractor against the item's URL. It must be subscribed on the main thread,
 * which startDownloadTask arranges. Its fields are package-visible so WebViewCallback can read
 * them.
 */
package aab.milevex.download;

import app.milevex.model.Extractor;
import app.milevex.model.MediaItem;
import app.milevex.model.MediaKind;
import app.milevex.player.callback.PlayerCallbacks;
import app.milevex.util.WebViewHelper;

import android.content.Context;

import io.reactivex.Flowable;

import org.reactivestreams.Subscriber;

class DownloadTask extends Flowable<MediaItem> {
    final Context context;
    final PlayerCallbacks.ProgressListener listener;
    final MediaKind kind;
    final Extractor extractor;
    final MediaItem item;

    DownloadTask(Context context, PlayerCallbacks.ProgressListener listener, MediaKind kind,  Extractor extractor, MediaItem item) {
        super();
        this.context = context;
        this.listener = listener;
        this.kind = kind;
        this.extractor = extractor;
        this.item = item;
    }

    @Override
    protected void subscribeActual(Subscriber<? super MediaItem> subscriber) {
        WebViewHelper webView = new WebViewHelper(context);

        webView.setListener(new WebViewCallback(this, subscriber));
        listener.onProgress(0,0);

        try {
            webView.load(extractor, item.getUrl());
        }catch (Exception ex){
            ex.printStackTrace();
            webView.destroy();
            // A failed load destroys the WebView and signals an error. The outer
            // DownloadErrorHandler then ends the whole extractor loop rather than trying the next
            // extractor.
            subscriber.onError(ex);
        }
    }
}
