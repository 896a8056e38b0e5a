/*
 * Lets rows be dragged vertically and swiped sideways, and passes the adapter positions, not the
 * holders, to subclass methods.
 */
package aab.descargarmusica.player.queue;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/** Drag to reorder and swipe to remove for the play queue, reported as row indexes. */
public abstract class QueueTouchCallback extends ItemTouchHelper.SimpleCallback {

    public QueueTouchCallback() {
        super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }

    public abstract void onSwiped(int index);

    public abstract void onMove(int sourceIndex, int targetIndex);

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source,
                          @NonNull RecyclerView.ViewHolder target) {
        // Positions are read when the event fires; returning true tells ItemTouchHelper the move
        // was applied, so the row keeps following the drag.
        onMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // Both swipe directions are reported alike, as the position of the swiped row.
        onSwiped(viewHolder.getAdapterPosition());
    }
}
