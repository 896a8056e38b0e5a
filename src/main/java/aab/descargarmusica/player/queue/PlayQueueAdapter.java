/*
 * Renders each queue entry as a row and registers itself as the queue's listener. Single moves and
 * removals become matching row animations, and any other change becomes a full rebind. Row clicks,
 * menu taps and touches on the drag handle go to a QueueItemCallbacks.Listener set by the hosting
 * screen. Until one is set, or after release, these events are ignored.
 */
package aab.descargarmusica.player.queue;

import aab.descargarmusica.R;
import app.milevex.model.MediaItem;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/** Shows a play queue's entries and keeps the rows in step with its changes. */
public class PlayQueueAdapter extends RecyclerView.Adapter<QueueViewHolder> implements PlayQueue.Listener {
    private final PlayQueue queue;
    private QueueItemCallbacks.Listener listener;

    public PlayQueueAdapter(PlayQueue queue) {
        this.queue = queue;
        queue.addListener(this);
    }

    public void setListener(QueueItemCallbacks.Listener listener) {
        this.listener = listener;
    }

    /** Drops the row listener, so the adapter no longer holds the screen that set it. */
    public void release() {
        listener = null;
    }

    @NonNull
    @Override
    public QueueViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.queue_row, parent, false);
        final QueueViewHolder holder = new QueueViewHolder(view);
        // Listeners are attached once per holder and look up its position when they fire, because
        // a recycled row shows different entries over time.
        view.setOnClickListener(v -> {
            PlayerCallbacks item = itemAt(holder);
            if (item != null && listener != null) {
                listener.onItemClick(item, v);
            }
        });
        holder.menu.setOnClickListener(v -> {
            PlayerCallbacks item = itemAt(holder);
            if (item != null && listener != null) {
                listener.onMenuRequested(item, v);
            }
        });
        holder.handle.setOnTouchListener((v, event) -> {
            // Only the first touch on the handle starts a drag; returning false lets the view keep
            // handling the touch.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && listener != null) {
                listener.onStartDrag(holder);
            }
            return false;
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull QueueViewHolder holder, int position) {
        MediaItem item = queue.get(position).getItem();
        holder.title.setText(item.getTitle());
        // The current entry is drawn bold; index changes reach the rows through onQueueChanged,
        // which rebinds all of them.
        holder.title.setTypeface(null, position == queue.getIndex() ? Typeface.BOLD : Typeface.NORMAL);
        holder.uploader.setText(item.getUploader());
    }

    @Override
    public int getItemCount() {
        return queue.size();
    }

    @Override
    public void onItemMoved(int from, int to) {
        notifyItemMoved(from, to);
    }

    @Override
    public void onItemRemoved(int index) {
        notifyItemRemoved(index);
    }

    @Override
    public void onQueueChanged() {
        notifyDataSetChanged();
    }

    private PlayerCallbacks itemAt(QueueViewHolder holder) {
        int position = holder.getAdapterPosition();
        // NO_POSITION comes up while a row is being removed or laid out; such taps, and stale
        // positions past the end, give null and are dropped.
        return position == RecyclerView.NO_POSITION || position >= queue.size() ? null : queue.get(position);
    }
}
