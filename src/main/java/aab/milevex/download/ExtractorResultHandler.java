/*
 * Map step run after each extractor pass. It increments the shared attempt counter and sets done
 * when every extractor of the item's kind has been tried, or when the item already holds at least
 * one source of that kind.
 */
package aab.milevex.download;

import app.milevex.AppContext;
import app.milevex.model.MediaItem;
import app.milevex.model.MediaKind;

import io.reactivex.functions.Function;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class ExtractorResultHandler implements Function {
    private final AtomicInteger attempt;
    private final MediaKind kind;
    private final AtomicBoolean done;
    private final MediaItem item;

    public ExtractorResultHandler(AtomicInteger attempt, MediaKind kind, AtomicBoolean done, MediaItem item) {
        this.attempt = attempt;
        this.kind = kind;
        this.done = done;
        this.item = item;
    }

    @Override
    public final Object apply(Object value) {
        MediaItem result = (MediaItem) value;

        // Example: with 2 video extractors and the first adding nothing, attempt becomes 1, which
        // is below 2, and the item has no videos. done stays false, so the next pass uses index 1.
        attempt.set(attempt.get() + 1);
        if (kind == MediaKind.AUDIO_STREAM) {
            if (attempt.get() >= AppContext.getInstance().config.extractors.audioExtractors.size()) {
                done.set(true);
                AudioSourceManager.logDebug(String.format("end of extractors."));
            }
        } else if (attempt.get() >= AppContext.getInstance().config.extractors.videoExtractors.size()) {
            done.set(true);
            AudioSourceManager.logDebug(String.format("end of extractors."));
        }

        // Because sources accumulate on the item, a source added by any earlier extractor also
        // counts as success here.
        if (kind == MediaKind.AUDIO_STREAM) {
            if (item.getAudioItems().size() > 0) {
                done.set(true);
                AudioSourceManager.logDebug(String.format("success!"));
            }
        } else if (item.getVideoItems().size() > 0) {
            done.set(true);
            AudioSourceManager.logDebug(String.format("success!"));
        }

        return result;
    }
}
