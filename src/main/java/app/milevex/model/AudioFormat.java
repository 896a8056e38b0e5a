/*
 * Two container formats, MP3 and MPEG-4; VideoItem also uses this enum for its format.
 */
package app.milevex.model;

public enum AudioFormat {
    MP3, MPEG_4
}
