/*
 * Wraps one media item as a queue entry. Entries are compared by identity, so equal items stay
 * distinct.
 */
package aab.descargarmusica.player.queue;

import app.milevex.model.MediaItem;

/** One entry of a play queue. */
public class PlayerCallbacks {
    private final MediaItem item;

    public PlayerCallbacks(MediaItem item) {
        this.item = item;
    }

    public MediaItem getItem() {
        return item;
    }
}
