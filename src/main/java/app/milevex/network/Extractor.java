/*
 * Turns a query into a GET on the search path under the base URL from AppContext's component
 * settings, and returns the raw body from Downloader.get. The base URL is read on every call, so a
 * change to the settings applies to the next page. It uses the lazily created Downloader unless
 * init is given another one.
 */
package app.milevex.network;

import app.milevex.AppContext;

import java.io.IOException;

import okhttp3.HttpUrl;

/** Reads result pages from the API server through the Downloader. */
public class Extractor {
    private static Extractor instance;

    private final Downloader downloader;

    private Extractor(Downloader downloader) {
        this.downloader = downloader;
    }

    public static void init(Downloader downloader) {
        instance = new Extractor(downloader);
    }

    public static Extractor getInstance() {
        if (instance == null) {
            init(Downloader.getInstance());
        }
        return instance;
    }

    /** The JSON text of one search page; nextPageUrl is the token the previous page handed out. */
    public String getPage(String query, int page, String lang, String nextPageUrl) throws IOException {
        // HttpUrl.parse returns null for text that is not an http or https URL, which becomes an
        // IOException here.
        HttpUrl base = HttpUrl.parse(AppContext.getInstance().component.settings.baseUrl);
        if (base == null) {
            throw new IOException("Bad API url");
        }
        HttpUrl.Builder url = base.newBuilder()
                .addPathSegment("search")
                .addQueryParameter("q", query)
                .addQueryParameter("page", String.valueOf(page));
        // A null lang or nextPageUrl leaves that parameter out. HttpUrl percent-encodes the
        // values, so query "a b" at page 2 adds "search?q=a%20b&page=2".
        if (lang != null) {
            url.addQueryParameter("lang", lang);
        }
        if (nextPageUrl != null) {
            url.addQueryParameter("next", nextPageUrl);
        }
        return downloader.get(url.build().toString());
    }
}
