/*
 * Shows a mixed list of ListItem objects, picking a row type from each item's class and adding a
 * loading row past the end while more results are fetched. Results get a thumbnail, uploader,
 * duration and add, audio, video and menu buttons, whose visibility follows the media kind and the
 * app config. The other types share one text layout. All taps go to a single Listener: row taps
 * and the add button pass the whole items list and a position with append false or true, while the
 * audio, video and menu buttons pass the result itself.
 */
package aab.descargarmusica.adapters;

import aab.descargarmusica.R;
import aab.descargarmusica.model.HeaderItem;
import aab.descargarmusica.model.ListItem;
import aab.descargarmusica.model.PlayAllItem;
import aab.descargarmusica.util.ImageLoader;
import aab.descargarmusica.util.SearchService;
import aab.descargarmusica.util.TimeUtils;
import app.milevex.AppContext;
import app.milevex.api.models.config.ConfigModel;
import app.milevex.model.MediaKind;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/** The rows of a result list: results, headers, play-all and promo rows, and a loading footer. */
public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.Holder> {
    /**
     * Row types; TYPE_LOADING never matches an entry in items, only the extra position after the
     * last one.
     */
    private static final int TYPE_RESULT = 0;
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_PLAY_ALL = 2;
    private static final int TYPE_PROMO = 3;
    private static final int TYPE_LOADING = 4;

    public interface Listener {
        void onVideoClick(SearchService.SearchResult item, int position);

        void onAudioClick(SearchService.SearchResult item, int position);

        void onItemClick(ArrayList<ListItem> items, int position, boolean append);

        void onItemMenu(ListItem item, View v);
    }

    /**
     * Public and shared with callers: setItems keeps the given list rather than copying it, and
     * addItems appends to that same list.
     */
    public ArrayList<ListItem> items = new ArrayList<>();
    public Listener listener;

    private final Activity activity;
    private boolean loadingMore = false;

    public SearchAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setItems(ArrayList<ListItem> items) {
        // A new list also drops the loading row, so getItemCount and notifyDataSetChanged then
        // count the items alone.
        this.items = items;
        loadingMore = false;
        notifyDataSetChanged();
    }

    public void addItems(ArrayList<ListItem> newItems) {
        int start = items.size();
        items.addAll(newItems);
        notifyItemRangeInserted(start, newItems.size());
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void removeItem(SearchService.SearchResult item) {
        int position = items.indexOf(item);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    /** Shows or hides the loading row below the last item. */
    public void setLoadingMore(boolean loadingMore) {
        // The early return keeps insert and remove notifications paired. The loading row always
        // sits at index items.size(); with 20 items it is position 20 and getItemCount is 21.
        if (this.loadingMore == loadingMore) {
            return;
        }
        this.loadingMore = loadingMore;
        if (loadingMore) {
            notifyItemInserted(items.size());
        } else {
            notifyItemRemoved(items.size());
        }
    }

    @Override
    public int getItemCount() {
        return items.size() + (loadingMore ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Checked first because the loading position has no entry in items.
        if (position >= items.size()) {
            return TYPE_LOADING;
        }
        ListItem item = items.get(position);
        if (item instanceof SearchService.SearchResult) {
            return TYPE_RESULT;
        } else if (item instanceof HeaderItem) {
            return TYPE_HEADER;
        } else if (item instanceof PlayAllItem) {
            return TYPE_PLAY_ALL;
        }
        // Anything that is not a result, header or play-all item is shown as the promo row.
        return TYPE_PROMO;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Header, play-all and promo rows all use the text layout and differ only in what
        // onBindViewHolder writes into it.
        int layout = R.layout.browse_row_text;
        if (viewType == TYPE_RESULT) {
            layout = R.layout.browse_row_result;
        } else if (viewType == TYPE_LOADING) {
            layout = R.layout.browse_row_loading;
        }
        return new Holder(inflater.inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        int type = getItemViewType(position);
        if (type == TYPE_LOADING) {
            return;
        }
        // Every non-loading row, results included, opens with append false. The position is
        // rechecked at click time and must fall inside items, which keeps a click from reaching
        // the loading row.
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (listener != null && pos != RecyclerView.NO_POSITION && pos < items.size()) {
                listener.onItemClick(items, pos, false);
            }
        });
        if (type == TYPE_HEADER) {
            holder.text.setText(((HeaderItem) items.get(position)).title);
            // The typeface is set on every bind because text rows are recycled between header,
            // play-all and promo items; without the NORMAL resets, a header's bold style would
            // carry over.
            holder.text.setTypeface(null, Typeface.BOLD);
        } else if (type == TYPE_PLAY_ALL) {
            holder.text.setText(R.string.browse_play_all);
            holder.text.setTypeface(null, Typeface.NORMAL);
        } else if (type == TYPE_PROMO) {
            holder.text.setText(R.string.browse_promo);
            holder.text.setTypeface(null, Typeface.NORMAL);
        } else {
            bindResult(holder, (SearchService.SearchResult) items.get(position));
        }
    }

    private void bindResult(Holder holder, SearchService.SearchResult item) {
        holder.title.setText(item.title);
        holder.uploader.setText(item.uploader);
        // Zero or negative durations leave the field blank rather than showing a formatted zero.
        holder.duration.setText(item.duration > 0 ? TimeUtils.format(item.duration) : "");
        if (item.thumbnailUrl != null) {
            ImageLoader.with(activity).load(item.thumbnailUrl).into(holder.thumbnail);
        } else {
            ImageLoader.with(activity).clear(holder.thumbnail);
            holder.thumbnail.setImageDrawable(null);
        }
        // Add shows for every kind except VIDEO_STREAM. Audio needs an AUDIO_STREAM with downloads
        // not disabled, and video needs all that plus mp4Enabled. For example, an AUDIO_STREAM
        // with no config loaded shows add and audio but not video.
        boolean stream = item.kind == MediaKind.AUDIO_STREAM;
        holder.add.setVisibility(item.kind != MediaKind.VIDEO_STREAM ? View.VISIBLE : View.GONE);
        holder.audio.setVisibility(stream && downloadsEnabled() ? View.VISIBLE : View.GONE);
        holder.video.setVisibility(stream && downloadsEnabled() && mp4Enabled() ? View.VISIBLE : View.GONE);
        holder.add.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (listener != null && pos != RecyclerView.NO_POSITION) {
                listener.onItemClick(items, pos, true);
            }
        });
        // These listeners use the item captured at bind, while the add button looks up its item by
        // position at click time.
        holder.audio.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAudioClick(item, holder.getAdapterPosition());
            }
        });
        holder.video.setOnClickListener(v -> {
            if (listener != null) {
                listener.onVideoClick(item, holder.getAdapterPosition());
            }
        });
        holder.menu.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemMenu(item, v);
            }
        });
    }

    private boolean downloadsEnabled() {
        ConfigModel config = AppContext.getInstance().config;
        // Downloads count as enabled when no config or no features block is loaded; only an
        // explicit downloadsDisabled turns them off.
        return config == null || config.features == null || !config.features.downloadsDisabled;
    }

    private boolean mp4Enabled() {
        ConfigModel config = AppContext.getInstance().config;
        // The default is the opposite of downloadsEnabled: MP4 needs a loaded config with mode
        // equal to 1 and features.mp4Enabled set, and is off otherwise.
        return config != null && config.mode == 1 && config.features != null && config.features.mp4Enabled;
    }

    /**
     * One holder serves every layout; a field whose id the inflated layout lacks stays null and is
     * only used by the row types that own it.
     */
    static class Holder extends RecyclerView.ViewHolder {
        TextView text;
        ImageView thumbnail;
        TextView title;
        TextView uploader;
        TextView duration;
        View add;
        View audio;
        View video;
        View menu;

        Holder(View view) {
            super(view);
            text = view.findViewById(R.id.browse_text);
            thumbnail = view.findViewById(R.id.browse_thumbnail);
            title = view.findViewById(R.id.browse_title);
            uploader = view.findViewById(R.id.browse_uploader);
            duration = view.findViewById(R.id.browse_duration);
            add = view.findViewById(R.id.browse_add);
            audio = view.findViewById(R.id.browse_audio);
            video = view.findViewById(R.id.browse_video);
            menu = view.findViewById(R.id.browse_menu);
        }
    }
}
