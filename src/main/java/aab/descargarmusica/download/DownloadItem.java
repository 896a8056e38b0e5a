/*
 * Holds the media to download, together with the status and percent that DownloadManager updates
 * and the adapter shows.
 */
package aab.descargarmusica.download;

import app.milevex.model.MediaItem;

/** One download: status 0-6 while it runs, 7 once the file is saved, negative when it failed. */
public class DownloadItem {
    public final MediaItem media;
    public int status;
    public int progress;

    public DownloadItem(MediaItem media) {
        this.media = media;
    }
}
