/*
 * Keeps all downloads in static state that every screen shares: the item list, a map from each
 * running item to its task, and the listeners. enqueue waits for the storage permission. download
 * then resolves a source through AudioSourceManager, streams it into a .part file in the download
 * folder, renames it and records the path. finish or fail end the task on the main thread. remove
 * disposes the task, and every later callback checks that disposal and stays silent.
 */
package aab.descargarmusica.download;

import aab.milevex.download.AudioSourceManager;
import app.milevex.AppContext;
import app.milevex.model.MediaItem;
import app.milevex.model.MediaKind;
import app.milevex.network.Downloader;
import app.milevex.player.MainActivity;
import app.milevex.util.PermissionUtils;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.SerialDisposable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Runs the downloads: resolves an item's media URL through the configured extractors, then saves
 * it into the download folder. Status 0-4 while resolving, 5 while saving, 7 saved, -1 failed.
 * Listeners are called on the main thread.
 */
public class DownloadManager {

    public interface Listener {
        void onDownloadStarted(DownloadItem item);

        void onDownloadRemoved(DownloadItem item);

        void onDownloadsLoaded(ArrayList<DownloadItem> items);

        void onDownloadUpdated(DownloadItem item);

        void onDownloadChanged(DownloadItem item);
    }

    public static final int STATUS_SAVING = 5;
    public static final int STATUS_DONE = 7;
    public static final int STATUS_FAILED = -1;

    /**
     * Items are matched by identity because DownloadItem has no equals, so a retry must pass the
     * same object to reach its existing entry and task.
     */
    private static final ArrayList<Listener> listeners = new ArrayList<>();
    private static final ArrayList<DownloadItem> downloads = new ArrayList<>();
    /**
     * Holds only downloads that are still running. finish, fail and remove take the entry out,
     * which lets download start the same item again.
     */
    private static final HashMap<DownloadItem, Disposable> tasks = new HashMap<>();

    public static void register(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void unregister(Listener listener) {
        listeners.remove(listener);
    }

    /** Hands the current downloads to the listeners. */
    public static void start() {
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onDownloadsLoaded(new ArrayList<>(downloads));
        }
    }

    /** Starts the download once the storage permission is there; until then it waits in AppContext.pendingDownload. */
    public static void enqueue(DownloadItem item, Activity activity) {
        // Without permission the item is parked and nothing starts. There is one parking slot, so
        // a second call before permission is granted replaces the first item.
        if (!PermissionUtils.checkPermissions(activity, 1)) {
            AppContext.getInstance().pendingDownload = item;
            return;
        }
        download(item, activity);
        // The interstitial comes after the download has started, and any exception from it is
        // printed and dropped.
        if (activity instanceof MainActivity) {
            try {
                ((MainActivity) activity).showInterstitialIfDue();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void download(final DownloadItem item, Activity activity) {
        // A second call for an item that is still running is ignored.
        if (tasks.containsKey(item)) {
            return;
        }
        final MediaKind kind = item.media.getKind();
        final SerialDisposable task = new SerialDisposable();
        // Reset so that a failed item which is retried starts again from state 0 with no progress.
        item.status = 0;
        item.progress = 0;
        if (!downloads.contains(item)) {
            downloads.add(item);
        }
        tasks.put(item, task);
        // Each notification loops over a copy, so a listener may register or unregister from
        // inside its callback.
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onDownloadStarted(item);
        }

        Single<MediaItem> resolved;
        // A synchronous throw from the resolver becomes an error Single, so it reaches fail like
        // any later error. Resolver progress is posted to the main thread and dropped once the
        // task is disposed.
        try {
            resolved = AudioSourceManager.resolveAudioSource(activity, item.media, kind,
                    (state, progress) -> onMain(task, () -> onResolving(item, state, progress)));
        } catch (Exception e) {
            resolved = Single.error(e);
        }
        // The subscription is held in task, which remove disposes. Results come back on the main
        // thread, where finish and fail update the shared state.
        task.set(resolved
                .map(media -> save(item, sourceUrl(media, kind), task))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(path -> finish(item, path, task), error -> fail(item, error, task)));
    }

    /** Drops a download from the list, stopping it if it still runs. */
    public static void remove(DownloadItem item) {
        Disposable task = tasks.remove(item);
        if (task != null) {
            task.dispose();
        }
        downloads.remove(item);
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onDownloadRemoved(item);
        }
    }

    private static void onResolving(DownloadItem item, int state, int progress) {
        // Negative states only end one extractor's try; the next one may still succeed.
        if (state < 0 || item.status >= STATUS_SAVING) {
            return;
        }
        item.status = state;
        item.progress = state == 3 ? progress : 0;
        notifyChanged(item);
    }

    private static String sourceUrl(MediaItem media, MediaKind kind) {
        if (kind == MediaKind.AUDIO_STREAM) {
            // The last audio or video entry is taken. An empty list gives null, which save turns
            // into an IOException and so into a failed download.
            if (media.getAudioItems().size() > 0) {
                return media.getAudioItems().get(media.getAudioItems().size() - 1).url;
            }
        } else if (media.getVideoItems().size() > 0) {
            return media.getVideoItems().get(media.getVideoItems().size() - 1).url;
        }
        return null;
    }

    private static String save(final DownloadItem item, String url, SerialDisposable task) throws IOException {
        if (url == null) {
            throw new IOException("No extractor found a source for " + item.media.getUrl());
        }
        String title = item.media.getTitle() != null ? item.media.getTitle() : item.media.getUrl();
        // The extension follows the item's own media kind, not the resolved one.
        String extension = item.media.getKind() == MediaKind.AUDIO_STREAM ? ".mp3" : ".mp4";
        // Characters not allowed in file names become underscores, so "AC/DC: Live?" saves as
        // "AC_DC_ Live_.mp3". Titles that clean to the same name share one file path.
        File file = new File(AppContext.getInstance().downloadDir, title.replaceAll("[\\\\/:*?\"<>|]", "_") + extension);
        // Bytes go to a .part file first, so the final name appears only after the whole body has
        // been written.
        File part = new File(file.getPath() + ".part");
        // The saving status with 0% is shown before the request is made.
        onMain(task, () -> onSaving(item, 0));

        Response response = Downloader.getInstance().getClient().newCall(new Request.Builder().url(url).build()).execute();
        try {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            long total = body.contentLength();
            long received = 0;
            int percent = 0;
            InputStream in = body.byteStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked between chunks, so remove stops a running copy at the next read; the
                    // InterruptedIOException then takes the cleanup path below.
                    if (task.isDisposed()) {
                        throw new InterruptedIOException("Download removed");
                    }
                    out.write(buffer, 0, count);
                    received += count;
                    // Events are posted only when the content length is known and the whole
                    // percent changes. For example, 8192 of 200000 bytes gives 4, so a file yields
                    // at most about 100 events. Without a length the status stays at 5 with 0%.
                    if (total > 0 && (int) (received * 100 / total) != percent) {
                        final int current = (int) (received * 100 / total);
                        percent = current;
                        onMain(task, () -> onSaving(item, current));
                    }
                }
            } finally {
                out.close();
            }
            if (!part.renameTo(file)) {
                throw new IOException("Cannot write " + file);
            }
        } catch (IOException e) {
            // Any IOException, including one raised by a removal, deletes the partial file before
            // the error goes on to fail.
            part.delete();
            throw e;
        } finally {
            // The response is closed on every path.
            response.close();
        }
        return file.getAbsolutePath();
    }

    private static void onSaving(DownloadItem item, int percent) {
        item.status = STATUS_SAVING;
        item.progress = percent;
        notifyChanged(item);
    }

    private static void finish(DownloadItem item, String path, SerialDisposable task) {
        // The disposal check keeps a removed download from being recorded or reported as done.
        if (task.isDisposed()) {
            return;
        }
        tasks.remove(item);
        // Records the saved file's path against the media URL in the downloads preferences.
        AppContext.getInstance().getSharedPreferences("downloads", Context.MODE_PRIVATE).edit().putString(path, item.media.getUrl()).apply();
        item.status = STATUS_DONE;
        item.progress = 100;
        notifyUpdated(item);
    }

    private static void fail(DownloadItem item, Throwable error, SerialDisposable task) {
        if (task.isDisposed()) {
            return;
        }
        error.printStackTrace();
        tasks.remove(item);
        item.status = STATUS_FAILED;
        item.progress = 0;
        notifyUpdated(item);
    }

    private static void notifyChanged(DownloadItem item) {
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onDownloadChanged(item);
        }
    }

    private static void notifyUpdated(DownloadItem item) {
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onDownloadUpdated(item);
        }
    }

    /**
     * Posts work from any thread to the main thread. The disposal check runs there, at execution
     * time, so events queued before a remove are still dropped.
     */
    private static void onMain(final SerialDisposable task, final Runnable action) {
        AndroidSchedulers.mainThread().scheduleDirect(() -> {
            if (!task.isDisposed()) {
                action.run();
            }
        });
    }
}
