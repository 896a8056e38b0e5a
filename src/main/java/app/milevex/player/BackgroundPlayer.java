/*
 * Plays a queue in a service, driving ExoPlayer and reporting to the screens bound to it. The
 * static play() hands a queue to the running instance or holds it until onCreate. take() installs
 * or extends the queue, and syncCurrent() loads the queue's current entry whenever the queue
 * reports a change. load() resolves a missing audio source on an IO thread and then calls start().
 * The player listener and state() turn ExoPlayer's states into PlayerEvents states for the
 * listeners. A main-thread handler repeats progress reports every 500 ms while playing, and
 * results are observed on the main thread, so shared fields are only changed there.
 */
package app.milevex.player;

import aab.descargarmusica.navigation.Navigator;
import aab.descargarmusica.player.queue.PlayQueue;
import aab.descargarmusica.player.queue.PlayQueueAdapter;
import aab.descargarmusica.player.queue.PlayerCallbacks;
import aab.milevex.download.AudioSourceManager;
import app.milevex.model.MediaItem;
import app.milevex.model.MediaKind;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;

/** Plays a play queue with ExoPlayer and reports its state to the bound screens. */
public class BackgroundPlayer extends Service implements PlayQueue.Listener {
    public static final String ACTION_CLOSE = "aab.descargarmusica.player.BackgroundPlayer.CLOSE";
    private static final int PROGRESS_INTERVAL = 500;

    /**
     * Holds the running service for play(); it is set in onCreate and cleared in onDestroy.
     */
    private static BackgroundPlayer instance;
    /**
     * A queue waiting for the service to be created, with its append and shuffle flags; a second
     * play() before onCreate overwrites the first.
     */
    private static PlayQueue pendingQueue;
    private static boolean pendingAppend;
    private static boolean pendingShuffle;

    private final LocalBinder binder = new LocalBinder();
    private final ArrayList<PlayerEvents.Listener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SimpleExoPlayer player;
    private PlayQueue queue;
    private PlayQueueAdapter adapter;
    private PlayerCallbacks playing;
    private Disposable resolving;
    /**
     * The position the first start() after a queue replacement seeks to; start() resets it to 0,
     * so later entries begin at the start.
     */
    private int startPosition;
    private int repeatMode = Player.REPEAT_MODE_OFF;

    /**
     * Reposts itself while playing; notifyState() removes it before posting again, so only one
     * chain of reports runs at a time.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            sendProgress();
            handler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            close();
        }
    };

    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            // onEnded() runs before the state is reported, so any move to the next entry or seek
            // back has already been made.
            if (state == Player.STATE_ENDED) {
                onEnded();
            }
            notifyState();
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            notifyState();
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters parameters) {
            notifyState();
        }

        // Reports status -2 (error) for the entry that failed, then the new player state.
        @Override
        public void onPlayerError(ExoPlaybackException error) {
            error.printStackTrace();
            if (playing != null) {
                notifyStatus(playing.getItem(), -2, 0);
            }
            notifyState();
        }
    };

    /**
     * Hands a queue to the player: it replaces the current queue, or with append is added to its
     * end. Taken at once when the service runs, otherwise when it is created.
     */
    public static void play(PlayQueue queue, boolean append, boolean shuffle) {
        // Only the last call made before onCreate is kept, because the pending fields are
        // overwritten.
        if (instance != null) {
            instance.take(queue, append, shuffle);
        } else {
            pendingQueue = queue;
            pendingAppend = append;
            pendingShuffle = shuffle;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        player = new SimpleExoPlayer.Builder(this).build();
        player.addListener(playerListener);
        IntentFilter filter = new IntentFilter(ACTION_CLOSE);
        // The flag overload is used from API 33 on; NOT_EXPORTED limits ACTION_CLOSE to broadcasts
        // from this app.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(closeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(closeReceiver, filter);
        }
        if (pendingQueue != null) {
            // The pending queue is cleared before take() so that it cannot be applied twice.
            PlayQueue queue = pendingQueue;
            pendingQueue = null;
            take(queue, pendingAppend, pendingShuffle);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is not recreated after being killed, because the queue lives only in memory.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The instance is cleared only if it is this one, so a newer instance stays reachable.
        if (instance == this) {
            instance = null;
        }
        handler.removeCallbacks(progressTask);
        disposeResolving();
        unregisterReceiver(closeReceiver);
        if (queue != null) {
            queue.removeListener(this);
        }
        // The player is released last, after the progress task, the resolution and the queue
        // listener have been removed.
        player.release();
    }

    /**
     * Appending needs a non-empty queue; otherwise the new queue replaces it. If the old queue had
     * finished, the index jumps to the first new entry: with 3 entries done and 2 appended, the
     * index becomes 3. Replacing sets playing to null, so syncCurrent() loads the current entry
     * even if it is the same object. Shuffle is applied to the whole queue after either path.
     */
    private void take(PlayQueue newQueue, boolean append, boolean shuffle) {
        if (append && queue != null && queue.size() > 0) {
            boolean completed = state() == PlayerEvents.STATE_COMPLETED;
            int first = queue.size();
            queue.append(newQueue);
            if (completed) {
                queue.setIndex(first);
            }
        } else {
            if (queue != null) {
                queue.removeListener(this);
            }
            queue = newQueue;
            startPosition = newQueue.getStartPosition();
            adapter = new PlayQueueAdapter(newQueue);
            newQueue.addListener(this);
            playing = null;
            syncCurrent();
        }
        if (shuffle) {
            queue.setShuffled(true);
        }
    }

    @Override
    public void onItemMoved(int from, int to) {
        syncCurrent();
    }

    @Override
    public void onItemRemoved(int index) {
        syncCurrent();
    }

    @Override
    public void onQueueChanged() {
        syncCurrent();
    }

    private void syncCurrent() {
        // The entries are compared by identity, so only a real change of entry reloads and
        // notifies.
        PlayerCallbacks current = queue == null ? null : queue.getCurrent();
        if (current == null) {
            // An empty queue closes the service only if something was playing; before the first
            // entry nothing happens.
            if (playing != null) {
                close();
            }
            return;
        }
        if (current != playing) {
            playing = current;
            notifyMedia();
            load(current);
        }
    }

    private void load(final PlayerCallbacks entry) {
        // Any earlier resolution is cancelled first, so its result cannot start the wrong item.
        disposeResolving();
        final MediaItem item = entry.getItem();
        // An item that already has audio items starts at once, with no resolution.
        if (!item.getAudioItems().isEmpty()) {
            start(item);
            return;
        }
        // Stops the previous entry's audio while the new source is resolved.
        player.stop();
        player.clearMediaItems();
        // Progress can arrive on any thread, so it is posted to the main handler. It is dropped
        // once another entry is playing.
        app.milevex.player.callback.PlayerCallbacks.ProgressListener progress = (state, percent) ->
                handler.post(() -> {
                    if (entry == playing) {
                        notifyStatus(item, state, percent);
                    }
                });
        resolving = AudioSourceManager.resolveAudioSource(this, item, MediaKind.AUDIO_STREAM, progress)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // The result value is not read; the item's own audio list is checked to see
                    // whether resolution filled it.
                    resolving = null;
                    if (entry != playing) {
                        return;
                    }
                    // A resolution that ends with no audio items is reported as -1 (load error),
                    // the same as a failure.
                    if (item.getAudioItems().isEmpty()) {
                        notifyStatus(item, -1, 0);
                        notifyState();
                    } else {
                        start(item);
                    }
                }, error -> {
                    error.printStackTrace();
                    resolving = null;
                    if (entry == playing) {
                        notifyStatus(item, -1, 0);
                        notifyState();
                    }
                });
        // resolving is already set here, so state() reports STATE_LOADING.
        notifyState();
    }

    private void start(MediaItem item) {
        // Plays only the first audio item. A value starting with "/" is a local path made into a
        // file URI; anything else is parsed as a URI.
        String url = item.getAudioItems().get(0).url;
        Uri uri = url.startsWith("/") ? Uri.fromFile(new File(url)) : Uri.parse(url);
        player.setMediaItem(com.google.android.exoplayer2.MediaItem.fromUri(uri), startPosition);
        startPosition = 0;
        player.prepare();
        player.setPlayWhenReady(true);
        // Status 4 with 100 marks the item as resolved.
        notifyStatus(item, 4, 100);
        notifyState();
    }

    private void onEnded() {
        // Repeat-one seeks back to 0; play-when-ready is still set, so the track plays again.
        if (repeatMode == Player.REPEAT_MODE_ONE) {
            player.seekTo(0);
            return;
        }
        // At the last entry with repeat off, next() does nothing, so the player stays ended and
        // state() reports STATE_COMPLETED.
        binder.next();
    }

    /**
     * The order matters: stop the resolution and the player, detach from the queue, clear the
     * entry, then tell the listeners (who see STATE_PAUSED, as playing is null) before the service
     * stops itself.
     */
    private void close() {
        disposeResolving();
        player.stop();
        player.clearMediaItems();
        if (queue != null) {
            queue.removeListener(this);
        }
        queue = null;
        playing = null;
        notifyState();
        Navigator.disconnect();
        adapter = null;
        stopSelf();
    }

    private void disposeResolving() {
        if (resolving != null) {
            resolving.dispose();
            resolving = null;
        }
    }

    /**
     * The checks run in order: no entry gives paused, a pending resolution gives loading, and then
     * ExoPlayer's state is mapped. STATE_IDLE falls through to paused.
     */
    private int state() {
        if (playing == null) {
            return PlayerEvents.STATE_PAUSED;
        }
        if (resolving != null) {
            return PlayerEvents.STATE_LOADING;
        }
        switch (player.getPlaybackState()) {
            case Player.STATE_READY:
                return player.getPlayWhenReady() ? PlayerEvents.STATE_PLAYING : PlayerEvents.STATE_PAUSED;
            case Player.STATE_ENDED:
                return PlayerEvents.STATE_COMPLETED;
            case Player.STATE_BUFFERING:
                return PlayerEvents.STATE_LOADING;
            default:
                return PlayerEvents.STATE_PAUSED;
        }
    }

    private void notifyState() {
        int state = state();
        boolean shuffled = queue != null && queue.isShuffled();
        // Listeners are called on a copy, so one can remove itself during the callback.
        for (PlayerEvents.Listener listener : new ArrayList<>(listeners)) {
            listener.onPlayerStateChanged(state, repeatMode, shuffled, player.getPlaybackParameters());
        }
        handler.removeCallbacks(progressTask);
        if (state == PlayerEvents.STATE_PLAYING) {
            handler.postDelayed(progressTask, PROGRESS_INTERVAL);
        }
        sendProgress();
    }

    private void notifyMedia() {
        for (PlayerEvents.Listener listener : new ArrayList<>(listeners)) {
            listener.onMediaChanged(playing.getItem());
        }
    }

    private void notifyStatus(MediaItem item, int state, int progress) {
        for (PlayerEvents.Listener listener : new ArrayList<>(listeners)) {
            listener.onStatusChanged(item, state, progress);
        }
    }

    private void sendProgress() {
        if (playing == null) {
            return;
        }
        long duration = player.getDuration();
        // If ExoPlayer does not know the duration yet, the item's duration in seconds is used: 215
        // becomes 215000 ms.
        int durationMs = duration == C.TIME_UNSET ? playing.getItem().getDuration() * 1000 : (int) duration;
        int position = (int) player.getCurrentPosition();
        int buffered = player.getBufferedPercentage();
        for (PlayerEvents.Listener listener : new ArrayList<>(listeners)) {
            listener.onPlaybackProgress(position, durationMs, buffered);
        }
    }

    /** The binder of this service; it is also the controller the screens use. */
    public class LocalBinder extends PlayerBinder implements PlayerController {

        @Override
        public PlayerController getController() {
            return this;
        }

        /**
         * A listener added twice is ignored. A new listener gets the current media and state at
         * once, then a progress report.
         */
        public void addListener(PlayerEvents.Listener listener) {
            if (listeners.contains(listener)) {
                return;
            }
            listeners.add(listener);
            if (playing != null) {
                listener.onMediaChanged(playing.getItem());
                listener.onPlayerStateChanged(state(), repeatMode, queue.isShuffled(),
                        player.getPlaybackParameters());
            }
            sendProgress();
        }

        public void removeListener(PlayerEvents.Listener listener) {
            listeners.remove(listener);
        }

        @Override
        public PlayQueue getPlayQueue() {
            return queue;
        }

        @Override
        public MediaItem getCurrentItem() {
            return playing == null ? null : playing.getItem();
        }

        @Override
        public PlayQueueAdapter getAdapter() {
            return adapter;
        }

        @Override
        public void selectItem(PlayerCallbacks item) {
            if (queue != null) {
                queue.setIndex(queue.indexOf(item));
            }
        }

        @Override
        public void toggleRepeat() {
            // Cycles ExoPlayer's repeat modes in order: off (0), one (1), all (2), then back to
            // off.
            repeatMode = (repeatMode + 1) % 3;
            notifyState();
        }

        @Override
        public void previous() {
            if (queue == null) {
                return;
            }
            int index = queue.getIndex();
            // With repeat-all at the first entry of 5, previous goes to index 4. With one entry or
            // repeat off, the current track restarts instead, unless it is still resolving.
            if (index > 0) {
                queue.setIndex(index - 1);
            } else if (repeatMode == Player.REPEAT_MODE_ALL && queue.size() > 1) {
                queue.setIndex(queue.size() - 1);
            } else if (resolving == null) {
                player.seekTo(0);
            }
        }

        @Override
        public void next() {
            if (queue == null) {
                return;
            }
            int index = queue.getIndex();
            // At the last entry with repeat off, nothing happens. With repeat-all, the queue wraps
            // to 0, and a single entry restarts.
            if (index + 1 < queue.size()) {
                queue.setIndex(index + 1);
            } else if (repeatMode == Player.REPEAT_MODE_ALL) {
                if (queue.size() > 1) {
                    queue.setIndex(0);
                } else if (resolving == null) {
                    player.seekTo(0);
                }
            }
        }

        @Override
        public void playPause() {
            // Ignored while nothing is playing or the source is still resolving.
            if (playing == null || resolving != null) {
                return;
            }
            // An idle player, as after an error, reloads the entry; an ended one replays from 0;
            // otherwise playback is paused or resumed.
            if (player.getPlaybackState() == Player.STATE_IDLE) {
                load(playing);
            } else if (player.getPlaybackState() == Player.STATE_ENDED) {
                player.seekTo(0);
                player.setPlayWhenReady(true);
            } else {
                player.setPlayWhenReady(!player.getPlayWhenReady());
            }
        }

        @Override
        public void toggleShuffle() {
            if (queue != null) {
                queue.setShuffled(!queue.isShuffled());
                notifyState();
            }
        }

        @Override
        public void seekTo(int positionMs) {
            // Seeks are ignored while resolving or idle, because there is no media to seek in.
            if (playing != null && resolving == null && player.getPlaybackState() != Player.STATE_IDLE) {
                player.seekTo(positionMs);
                sendProgress();
            }
        }
    }
}
