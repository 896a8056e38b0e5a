/*
 * A list row type with no data; its class alone marks the row.
 */
package aab.descargarmusica.model;

public class PromoItem extends ListItem {
}
