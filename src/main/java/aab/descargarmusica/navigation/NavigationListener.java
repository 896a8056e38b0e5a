/*
 * Callbacks that Navigator sends to registered screens so they bind to or unbind from the player
 * service.
 */
package aab.descargarmusica.navigation;

/** A screen that hosts the player: it binds to the player service on connect. */
public interface NavigationListener {
    void connect();

    void disconnect();
}
