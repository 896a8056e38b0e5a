/*
 * A list row that shows only a section title.
 */
package aab.descargarmusica.model;

public class HeaderItem extends ListItem {
    public final String title;

    public HeaderItem(String title) {
        this.title = title;
    }
}
