/*
 * Fetches search pages from Extractor as JSON, parses them with Gson into Page objects, and does
 * this work off the main thread. Local files use the same SearchResult row type, which
 * LocalMediaUtils fills.
 */
package aab.descargarmusica.util;

import aab.descargarmusica.model.ListItem;
import app.milevex.model.MediaKind;
import app.milevex.network.Extractor;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class SearchService {

    public static class Page {
        public String error;
        public String query;
        /**
         * Filled from the JSON; search takes such a value as its last argument.
         */
        public String nextPageUrl;
        public ArrayList<SearchResult> results = new ArrayList<>();
    }

    /** A stream from the server or, with kind FILE, a local file whose localId is its path. */
    public static class SearchResult extends ListItem {
        public String id;
        public String title;
        public int duration;
        public String thumbnailUrl;
        public String uploader;
        public boolean downloaded;
        public MediaKind kind = MediaKind.AUDIO_STREAM;
        public String path;
        public String localId;

        public void rename(String newTitle) {
            title = newTitle;
            if (path != null) {
                String name = new File(path).getName();
                int dot = name.lastIndexOf('.');
                // Worked: path "/m/Old.mp3" renamed to "New" gives "/m/New.mp3"; this method
                // changes only the stored fields, not the file on disk.
                path = new File(new File(path).getParentFile(), newTitle + (dot >= 0 ? name.substring(dot) : "")).getPath();
                // localId follows path, so the row still refers to the renamed file.
                localId = path;
            }
        }
    }

    /** One page of results, read on the io thread and delivered on the main thread. */
    public static Single<Page> search(String query, int page, String lang, String nextPageUrl) {
        return Single.fromCallable(() -> {
            // Gson returns null for an empty body, so a blank Page is made instead; a missing
            // query or results list is filled in, so callers never see nulls there.
            Page result = new Gson().fromJson(Extractor.getInstance().getPage(query, page, lang, nextPageUrl), Page.class);
            if (result == null) {
                result = new Page();
            }
            if (result.query == null) {
                result.query = query;
            }
            if (result.results == null) {
                result.results = new ArrayList<>();
            }
            // Errors thrown by the fetch or the parse reach the subscriber as the Single's error,
            // on the main thread.
            return result;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
