/*
 * Binds DownloadItem objects to download_row views. Each row shows the title, an MP3 or MP4 label
 * by media kind, a state text and a percent, plus a remove button that hands the item to
 * DownloadManager.remove. The list changes only through setItems, add, update and remove, each
 * paired with its RecyclerView notify call. Rows are found by DownloadItem identity, since that
 * class defines no equals.
 */
package aab.descargarmusica.adapters;

import aab.descargarmusica.R;
import aab.descargarmusica.download.DownloadItem;
import aab.descargarmusica.download.DownloadManager;
import app.milevex.model.MediaKind;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

/** The downloads list: title, MP3/MP4, state, percent and a remove control per row. */
public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.Holder> {
    private final Context context;
    public ArrayList<DownloadItem> items = new ArrayList<>();

    public DownloadAdapter(Context context) {
        this.context = context;
    }

    public void setItems(ArrayList<DownloadItem> newItems) {
        // Copies the given list, so later changes to the caller's list do not reach the adapter
        // without another setItems.
        items = new ArrayList<>(newItems);
        notifyDataSetChanged();
    }

    public void add(DownloadItem item) {
        // An item already present is skipped, so a second add for the same download adds no row.
        if (!items.contains(item)) {
            items.add(item);
            notifyItemInserted(items.size() - 1);
        }
    }

    public void update(DownloadItem item) {
        // Status and progress are read from the item at bind time, so update only needs the index
        // to rebind that row; items not in the list are ignored.
        int index = items.indexOf(item);
        if (index != -1) {
            notifyItemChanged(index);
        }
    }

    public void remove(DownloadItem item) {
        int index = items.indexOf(item);
        if (index != -1) {
            items.remove(index);
            notifyItemRemoved(index);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.download_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        final DownloadItem item = items.get(position);
        holder.title.setText(item.media.getTitle());
        holder.type.setText(item.media.getKind() == MediaKind.AUDIO_STREAM ? "MP3" : "MP4");
        holder.state.setText(stateText(item.status));
        // Percent shows only for items that have not failed and have some progress. For example,
        // status 5 with progress 42 gives "42%", while status -1 or progress 0 leaves the field
        // blank.
        if (item.status >= 0 && item.progress > 0) {
            holder.percent.setText(String.format(Locale.getDefault(), "%d%%", item.progress));
        } else {
            holder.percent.setText("");
        }
        // The click does not change items here; the row leaves this list only when remove is
        // called on this adapter.
        holder.remove.setOnClickListener(v -> DownloadManager.remove(item));
    }

    private int stateText(int status) {
        // Every negative status counts as failed. Statuses 5 and 6 both read as running, and any
        // status without a case, such as 2 or 4, falls to preparing.
        if (status < 0) {
            return R.string.download_state_failed;
        }
        switch (status) {
            case 0:
                return R.string.download_state_waiting;
            case 1:
                return R.string.download_state_queued;
            case 3:
                return R.string.download_state_converting;
            case DownloadManager.STATUS_SAVING:
            case 6:
                return R.string.download_state_running;
            case DownloadManager.STATUS_DONE:
                return R.string.download_state_done;
            default:
                return R.string.download_state_preparing;
        }
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView type;
        final TextView state;
        final TextView percent;
        final ImageButton remove;

        Holder(View view) {
            super(view);
            title = view.findViewById(R.id.download_title);
            type = view.findViewById(R.id.download_type);
            state = view.findViewById(R.id.download_state);
            percent = view.findViewById(R.id.download_percent);
            remove = view.findViewById(R.id.download_remove);
        }
    }
}
