package aab.descargarmusica.model;

/** A row of a result list. */
public class ListItem {
}
