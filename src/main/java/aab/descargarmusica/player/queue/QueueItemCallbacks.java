/*
 * Callbacks that a host screen implements to handle taps on queue rows and their menu buttons, and
 * drags by their handles.
 */
package aab.descargarmusica.player.queue;

import android.view.View;

import androidx.annotation.NonNull;

/** Callbacks of the play queue's rows. */
public interface QueueItemCallbacks {

    interface Listener {
        void onMenuRequested(@NonNull PlayerCallbacks item, View view);

        void onItemClick(@NonNull PlayerCallbacks item, View view);

        void onStartDrag(QueueViewHolder holder);
    }
}
