/*
 * One media entry whose URL and title are fixed at construction, while the other details are
 * filled in through setters. The audio and video lists start empty and are returned directly, so
 * callers add streams by changing the returned list.
 */
package app.milevex.model;

import java.util.ArrayList;
import java.util.List;

public class MediaItem {
    private MediaKind kind;
    private final String url;
    private final String title;
    private int duration;
    private String thumbnailUrl;
    private String uploader;
    private String album;
    private boolean downloaded;
    private String localId;
    /**
     * Final and returned by reference from getAudioItems, so it is never null and holds whatever
     * callers add to it.
     */
    private final List<AudioItem> audioItems = new ArrayList<>();
    private final List<VideoItem> videoItems = new ArrayList<>();

    public MediaItem(MediaKind kind, String url, String title) {
        this.kind = kind;
        this.url = url;
        this.title = title;
    }

    public MediaKind getKind() { return kind; }
    public void setKind(MediaKind kind) { this.kind = kind; }
    public String getUrl() { return url; }
    public String getTitle() { return title; }
    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }
    public String getThumbnailUrl() { return thumbnailUrl; }
    public void setThumbnailUrl(String thumbnailUrl) { this.thumbnailUrl = thumbnailUrl; }
    public String getUploader() { return uploader; }
    public void setUploader(String uploader) { this.uploader = uploader; }
    public String getAlbum() { return album; }
    public void setDownloaded(boolean downloaded) { this.downloaded = downloaded; }
    public void setLocalId(String localId) { this.localId = localId; }
    public List<AudioItem> getAudioItems() { return audioItems; }
    public List<VideoItem> getVideoItems() { return videoItems; }
}
