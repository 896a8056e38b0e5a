/*
 * Copies the five stored fields between a search result and its database row in both directions,
 * either one entry at a time or as a whole list.
 */
package aab.descargarmusica.database;

import aab.descargarmusica.util.SearchService;

import java.util.ArrayList;
import java.util.List;

/** A stream the user marked as favourite, as stored in the database. */
public class FavouriteEntry {
    public String id;
    public String title;
    public String uploader;
    public String thumbnailUrl;
    public int duration;

    public static FavouriteEntry fromSearchResult(SearchService.SearchResult result) {
        FavouriteEntry entry = new FavouriteEntry();
        entry.id = result.id;
        entry.title = result.title;
        entry.uploader = result.uploader;
        entry.thumbnailUrl = result.thumbnailUrl;
        entry.duration = result.duration;
        return entry;
    }

    public static ArrayList<SearchService.SearchResult> toSearchResults(List<FavouriteEntry> entries) {
        ArrayList<SearchService.SearchResult> results = new ArrayList<>();
        for (FavouriteEntry entry : entries) {
            // Only id, title, uploader, thumbnail and duration are stored, so results rebuilt here
            // keep SearchResult's defaults for every other field, including kind.
            SearchService.SearchResult result = new SearchService.SearchResult();
            result.id = entry.id;
            result.title = entry.title;
            result.uploader = entry.uploader;
            result.thumbnailUrl = entry.thumbnailUrl;
            result.duration = entry.duration;
            results.add(result);
        }
        return results;
    }
}
