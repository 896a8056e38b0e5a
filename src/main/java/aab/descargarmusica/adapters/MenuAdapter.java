/*
 * Lists drawer menu entries as single text rows and reports each tap to one listener, passing the
 * tapped ConfigModel.MenuItemModel and its position.
 */
package aab.descargarmusica.adapters;

import aab.descargarmusica.R;
import app.milevex.api.models.config.ConfigModel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/** The titles of the drawer menu. */
public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(ConfigModel.MenuItemModel item, int position);
    }

    private final Context context;
    private final ArrayList<ConfigModel.MenuItemModel> items = new ArrayList<>();
    private OnItemClickListener listener;

    public MenuAdapter(Context context) {
        this.context = context;
    }

    /**
     * Only appends and makes no notify call, so entries added after the list is shown appear only
     * once the adapter is notified.
     */
    public void addItem(ConfigModel.MenuItemModel item) {
        items.add(item);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.browse_row_text, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        holder.text.setText(items.get(position).title);
        holder.itemView.setOnClickListener(v -> {
            // The position is read at click time rather than captured at bind, so a row that moved
            // reports its current place. A click on a row that is being removed (NO_POSITION) is
            // dropped.
            int pos = holder.getAdapterPosition();
            if (listener != null && pos != RecyclerView.NO_POSITION) {
                listener.onItemClick(items.get(pos), pos);
            }
        });
    }

    static class Holder extends RecyclerView.ViewHolder {
        TextView text;

        Holder(View view) {
            super(view);
            text = view.findViewById(R.id.browse_text);
        }
    }
}
