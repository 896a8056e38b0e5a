/*
 * Plain fields filled by Gson; ConfigModel.Extractors holds lists of these for audio and video.
 */
package app.milevex.model;

/** One configured source resolver: "api", "record", or the page URL pattern a web view loads. */
public class Extractor {
    public String name;
    public boolean directLink;
    public String url;
}
