/*
 * Error fallback for downloadAudio's polling loop: it prints the error and sets done so
 * repeatUntil stops polling. It reports stage -1 with progress 0 and returns the item unchanged,
 * so the Single succeeds and the outer loop moves to the next extractor.
 */
package aab.milevex.download;

import app.milevex.model.MediaItem;
import app.milevex.player.callback.PlayerCallbacks;

import io.reactivex.functions.Function;

import java.util.concurrent.atomic.AtomicBoolean;

public final class FallbackErrorHandler implements Function {
    private final AtomicBoolean done;
    private final PlayerCallbacks.ProgressListener listener;
    private final MediaItem item;

    public FallbackErrorHandler(AtomicBoolean done, PlayerCallbacks.ProgressListener listener, MediaItem item) {
        this.done = done;
        this.listener = listener;
        this.item = item;
    }

    @Override
    public final Object apply(Object error) {
        Throwable throwable = (Throwable) error;

        throwable.printStackTrace();
        done.set(true);
        listener.onProgress(-1, 0);
        return item;
    }
}
