/*
 * Keeps a static list of registered objects and forwards each request to those that implement
 * NavigationListener or PlayerListener, so callers need no reference to the screen. Every
 * broadcast loops over a copy of the list, so a listener may register or unregister while it is
 * being called. Objects stay listed until they are unregistered; the no-argument unregister drops
 * only activities that are already destroyed.
 */
package aab.descargarmusica.navigation;

import android.app.Activity;

import java.util.ArrayList;

/** Hands navigation requests from any screen to the registered main screen. */
public class Navigator {

    public interface PlayerListener {
        void openQuery(String query);

        void openCategory(String categoryName, String category);

        void openRightDrawer();
    }

    /**
     * Typed as Object so one screen can implement either interface, or both, and still be listed
     * once.
     */
    private static final ArrayList<Object> listeners = new ArrayList<>();

    public static void register(Object listener) {
        // Registering twice is ignored, so each listener gets one call per request.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void unregister(Object listener) {
        listeners.remove(listener);
    }

    public static void unregister() {
        for (Object listener : new ArrayList<>(listeners)) {
            if (listener instanceof Activity && ((Activity) listener).isDestroyed()) {
                listeners.remove(listener);
            }
        }
    }

    public static void connect() {
        for (Object listener : new ArrayList<>(listeners)) {
            if (listener instanceof NavigationListener) {
                ((NavigationListener) listener).connect();
            }
        }
    }

    public static void disconnect() {
        for (Object listener : new ArrayList<>(listeners)) {
            if (listener instanceof NavigationListener) {
                ((NavigationListener) listener).disconnect();
            }
        }
    }

    public static void openDownloads() {
        for (Object listener : new ArrayList<>(listeners)) {
            if (listener instanceof PlayerListener) {
                ((PlayerListener) listener).openRightDrawer();
            }
        }
    }

    /**
     * A section is opened the same way as a search for its title.
     */
    public static void openSection(String title) {
        openQuery(title);
    }

    public static void openQuery(String query) {
        for (Object listener : new ArrayList<>(listeners)) {
            if (listener instanceof PlayerListener) {
                ((PlayerListener) listener).openQuery(query);
            }
        }
    }

    public static void openCategory(String categoryName, String category) {
        for (Object listener : new ArrayList<>(listeners)) {
            if (listener instanceof PlayerListener) {
                ((PlayerListener) listener).openCategory(categoryName, category);
            }
        }
    }
}
