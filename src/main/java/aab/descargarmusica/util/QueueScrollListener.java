/*
 * Forwards every scroll event to a one-argument method and drops the dx and dy deltas.
 */
package aab.descargarmusica.util;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/** Reports every scroll of the play queue list. */
public abstract class QueueScrollListener extends RecyclerView.OnScrollListener {

    public abstract void onScrolled(RecyclerView view);

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        onScrolled(recyclerView);
    }
}
