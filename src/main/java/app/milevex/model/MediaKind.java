/*
 * Marks an item as an audio stream, a video stream or a file; MediaItem.setKind can change it
 * after construction.
 */
package app.milevex.model;

public enum MediaKind {
    AUDIO_STREAM, VIDEO_STREAM, FILE
}
