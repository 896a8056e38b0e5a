/*
 * Holds the player state constants and the listener through which the service pushes state,
 * progress, media changes and source status to the screens.
 */
package app.milevex.player;

import app.milevex.model.MediaItem;

import com.google.android.exoplayer2.PlaybackParameters;

/** Player states and the events a player screen receives. */
public final class PlayerEvents {
    /**
     * These states are separate from ExoPlayer's own state constants; BackgroundPlayer.state()
     * translates between the two.
     */
    public static final int STATE_LOADING = 123;
    public static final int STATE_PLAYING = 124;
    public static final int STATE_PAUSED = 126;
    public static final int STATE_COMPLETED = 128;

    private PlayerEvents() {
    }

    public interface Listener {
        void onPlayerStateChanged(int state, int repeatMode, boolean isShuffled, PlaybackParameters params);

        /**
         * position and duration are in milliseconds; buffered is a percentage from ExoPlayer.
         */
        void onPlaybackProgress(int position, int duration, int buffered);

        void onMediaChanged(MediaItem item);

        /**
         * state uses the source-resolution scale from -2 to 4, and progress is a percentage.
         */
        void onStatusChanged(MediaItem item, int state, int progress);
    }
}
