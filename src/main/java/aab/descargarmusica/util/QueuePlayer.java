/*
 * Hands a queue to BackgroundPlayer, starts its service, and then tells registered screens through
 * Navigator to connect to it.
 */
package aab.descargarmusica.util;

import aab.descargarmusica.navigation.Navigator;
import aab.descargarmusica.player.queue.PlayQueue;
import app.milevex.player.BackgroundPlayer;

import android.app.Activity;
import android.content.Intent;

/** Starts the background player with a queue and lets the main screen bind to it. */
public final class QueuePlayer {

    private QueuePlayer() {
    }

    /**
     * With playNow the queue replaces the one playing and starts at once; otherwise it is added to
     * the end of the queue playing (or plays when none is). shuffle turns shuffle on.
     */
    public static void play(Activity activity, PlayQueue queue, boolean playNow, boolean shuffle) {
        // BackgroundPlayer's second argument is the inverse of playNow: true appends to the queue
        // that is playing.
        BackgroundPlayer.play(queue, !playNow, shuffle);
        start(activity);
    }

    /** Replaces the queue playing with this one. */
    public static void play(Activity activity, PlayQueue queue, boolean shuffle) {
        BackgroundPlayer.play(queue, false, shuffle);
        start(activity);
    }

    private static void start(Activity activity) {
        try {
            activity.startService(new Intent(activity, BackgroundPlayer.class));
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        Navigator.connect();
    }
}
