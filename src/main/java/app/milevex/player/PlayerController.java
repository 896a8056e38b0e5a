/*
 * The commands and queries a bound screen uses to control playback; BackgroundPlayer.LocalBinder
 * implements them.
 */
package app.milevex.player;

import aab.descargarmusica.player.queue.PlayQueue;
import aab.descargarmusica.player.queue.PlayQueueAdapter;
import aab.descargarmusica.player.queue.PlayerCallbacks;
import app.milevex.model.MediaItem;

/** The commands a player screen sends to the player service. */
public interface PlayerController {
    PlayQueue getPlayQueue();

    MediaItem getCurrentItem();

    PlayQueueAdapter getAdapter();

    void selectItem(PlayerCallbacks item);

    void toggleRepeat();

    void previous();

    void playPause();

    void next();

    void toggleShuffle();

    /**
     * positionMs is in milliseconds, the same unit as the positions sent in progress reports.
     */
    void seekTo(int positionMs);
}
