/*
 * Bridges WebViewHelper events to DownloadTask's subscriber. onFinished adds the found URL as a
 * source of the item's kind and destroys the WebView. It then emits the item once and completes,
 * which Single.fromPublisher needs. onError emits the unchanged item instead of an error, so the
 * outer loop tries the next extractor. onProgress forwards the WebView's try number as stage 3.
 */
package aab.milevex.download;

import app.milevex.api.ApiClient;
import app.milevex.model.AudioFormat;
import app.milevex.model.AudioItem;
import app.milevex.model.MediaKind;
import app.milevex.model.VideoItem;
import app.milevex.util.WebViewHelper;

import android.annotation.SuppressLint;
import android.util.Log;

import io.reactivex.android.schedulers.AndroidSchedulers;

import org.reactivestreams.Subscriber;

class WebViewCallback implements WebViewHelper.WebViewListener {
    final DownloadTask task;
    final Subscriber subscriber;

    WebViewCallback(DownloadTask task, Subscriber subscriber) {
        this.task = task;
        this.subscriber = subscriber;
    }

    @SuppressLint("CheckResult")
    @Override
    public void onFinished(String url, WebViewHelper webView) {
        Log.d("DownloadWebview", "FINISH URL => " + url);
        task.listener.onProgress(4, 100);
        if (task.kind == MediaKind.AUDIO_STREAM) {
            try {
                // A fire-and-forget report for audio only. Its result is never awaited and
                // failures are just printed, so it cannot stop the source from being added.
                ApiClient.getInstance().reportDownload(task.context.getPackageName(), task.extractor.name, task.item.getUrl(), task.item.getTitle(), task.item.getAlbum(), task.item.getUploader(), url, task.item.getDuration())
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> {
                        }, Throwable::printStackTrace);
            }catch (Exception ex){
                ex.printStackTrace();
            }
            task.item.getAudioItems().add(new AudioItem(url, AudioFormat.MP3, 250,task.extractor.name));
        } else {
            task.item.getVideoItems().add(new VideoItem(url, AudioFormat.MPEG_4,"800x600"));
        }
        // The destroy is posted to the WebView's own queue instead of running inside its callback.
        webView.post(webView::destroy);
        subscriber.onNext(task.item);
        subscriber.onComplete();
    }

    @Override
    public void onError(String url, WebViewHelper webView) {
        Log.d("DownloadWebview", "ERROR =>" + url);
        // -2 marks a WebView failure, as distinct from the -1 used by the error handlers and
        // downloadAudio.
        task.listener.onProgress(-2, 0);
        webView.post(webView::destroy);
        subscriber.onNext(task.item);
        subscriber.onComplete();
    }

    @Override
    public void onProgress(int try_no,WebViewHelper webView) {
        Log.d("DownloadWebview", "PROGRESS => " + try_no);
        task.listener.onProgress(3,try_no);
    }
}
