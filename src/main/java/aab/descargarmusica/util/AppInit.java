package aab.descargarmusica.util;

/** Held by InfoItemsFragment; it carries no state. */
public class AppInit {
}
