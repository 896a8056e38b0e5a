/*
 * Holds the search results that a category stream request returns, starting as an empty list.
 */
package aab.descargarmusica.api.response;

import aab.descargarmusica.util.SearchService;

import java.util.ArrayList;

/** The items of a category, as the API's streams/{id} answers them. */
public class StreamInfo {
    public ArrayList<SearchService.SearchResult> items = new ArrayList<>();
}
