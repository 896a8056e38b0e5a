/*
 * Finds the row's four views once, when the row is created, so binding only sets text and style.
 * The ids must exist in queue_row, the layout that the adapter inflates.
 */
package aab.descargarmusica.player.queue;

import aab.descargarmusica.R;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/** A row of the play queue: title, uploader, drag handle and menu button. */
public class QueueViewHolder extends RecyclerView.ViewHolder {
    public final TextView title;
    public final TextView uploader;
    public final ImageView handle;
    public final ImageView menu;

    public QueueViewHolder(@NonNull View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.queue_title);
        uploader = itemView.findViewById(R.id.queue_uploader);
        handle = itemView.findViewById(R.id.queue_handle);
        menu = itemView.findViewById(R.id.queue_menu);
    }
}
