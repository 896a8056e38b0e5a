/*
 * Immutable description of one audio stream: its URL, format, bitrate and a source string, all
 * fixed at construction.
 */
package app.milevex.model;

public class AudioItem {
    public final String url;
    public final AudioFormat format;
    public final int bitrate;
    public final String source;

    public AudioItem(String url, AudioFormat format, int bitrate, String source) {
        this.url = url;
        this.format = format;
        this.bitrate = bitrate;
        this.source = source;
    }
}
