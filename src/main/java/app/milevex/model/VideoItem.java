/*
 * Immutable video stream: its URL, a format from AudioFormat, and a resolution kept as text.
 */
package app.milevex.model;

public class VideoItem {
    public final String url;
    public final AudioFormat format;
    public final String resolution;

    public VideoItem(String url, AudioFormat format, String resolution) {
        this.url = url;
        this.format = format;
        this.resolution = resolution;
    }
}
