/*
 * Holds entries built from media items, the index of the current one, and an optional saved order
 * used while shuffled. Edits keep the index on the same entry where they can, then tell listeners:
 * onItemMoved and onItemRemoved for single rows, onQueueChanged for anything else. The index is -1
 * only while the queue is empty. isLoading and loadMore report that there is nothing more to
 * fetch.
 */
package aab.descargarmusica.player.queue;

import app.milevex.model.MediaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The ordered entries the player plays, with the index of the current one. */
public class PlayQueue {

    public interface Listener {
        void onItemMoved(int from, int to);

        void onItemRemoved(int index);

        void onQueueChanged();
    }

    private final ArrayList<PlayerCallbacks> items = new ArrayList<>();
    private final ArrayList<Listener> listeners = new ArrayList<>();
    /**
     * Null when not shuffled; otherwise the order before shuffling, plus entries appended since,
     * which unshuffling uses to restore order.
     */
    private ArrayList<PlayerCallbacks> unshuffled;
    private int index;
    private final int startPosition;

    public PlayQueue(MediaItem item) {
        this(Collections.singletonList(item), 0, 0);
    }

    public PlayQueue(List<MediaItem> mediaItems, int startIndex, int startPosition) {
        for (int i = 0; i < mediaItems.size(); i++) {
            items.add(new PlayerCallbacks(mediaItems.get(i)));
        }
        // The start index is clamped into range: with three items, 5 becomes 2 and -1 becomes 0.
        this.index = items.isEmpty() ? -1 : Math.max(0, Math.min(startIndex, items.size() - 1));
        this.startPosition = startPosition;
    }

    /** Position in milliseconds the first entry starts at. */
    public int getStartPosition() {
        return startPosition;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public int size() {
        return items.size();
    }

    public PlayerCallbacks get(int position) {
        return items.get(position);
    }

    public int getIndex() {
        return index;
    }

    public PlayerCallbacks getCurrent() {
        return index < 0 || index >= items.size() ? null : items.get(index);
    }

    public void setIndex(int newIndex) {
        // Out-of-range or unchanged indexes are ignored and send no notification.
        if (newIndex < 0 || newIndex >= items.size() || newIndex == index) {
            return;
        }
        index = newIndex;
        notifyChanged();
    }

    public int indexOf(PlayerCallbacks item) {
        return items.indexOf(item);
    }

    /** Appends the other queue's entries; an empty queue starts at the first of them. */
    public void append(PlayQueue other) {
        // The other queue's entry objects are added as they are, not rewrapped, so the same
        // entries sit in both queues.
        items.addAll(other.items);
        if (unshuffled != null) {
            unshuffled.addAll(other.items);
        }
        if (index == -1 && !items.isEmpty()) {
            index = 0;
        }
        notifyChanged();
    }

    public void removeAt(int position) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        items.remove(position);
        // Removing an earlier entry shifts the current one down by one. Removing the current entry
        // keeps the index, so the next entry becomes current; if it was the last entry, the index
        // now equals the size and steps back (size 3, index 2, remove 2 gives index 1). Removing
        // the only entry leaves -1.
        if (position < index || index == items.size()) {
            index--;
        }
        // Only onItemRemoved is sent here, not onQueueChanged.
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onItemRemoved(position);
        }
    }

    public void move(int from, int to) {
        if (from < 0 || to < 0 || from >= items.size() || to >= items.size() || from == to) {
            return;
        }
        // Removing and then inserting shifts every entry between from and to by one place.
        items.add(to, items.remove(from));
        // Worked: with current index 2, moving 0 to 3 gives 1, moving 4 to 1 gives 3, and moving 2
        // to 4 gives 4.
        if (from == index) {
            index = to;
        } else if (from < index && to >= index) {
            index--;
        } else if (from > index && to <= index) {
            index++;
        }
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onItemMoved(from, to);
        }
    }

    public boolean isShuffled() {
        return unshuffled != null;
    }

    /** Shuffling puts the current entry first and the others in random order; unshuffling restores the order. */
    public void setShuffled(boolean shuffled) {
        if (shuffled == isShuffled()) {
            return;
        }
        PlayerCallbacks current = getCurrent();
        if (shuffled) {
            unshuffled = new ArrayList<>(items);
            // With no current entry nothing is removed, and every entry is shuffled.
            items.remove(current);
            Collections.shuffle(items);
            if (current != null) {
                items.add(0, current);
            }
        } else {
            ArrayList<PlayerCallbacks> ordered = new ArrayList<>();
            // Walking the saved order keeps only the entries still queued, so removals made while
            // shuffled stay removed.
            for (int i = 0; i < unshuffled.size(); i++) {
                if (items.contains(unshuffled.get(i))) {
                    ordered.add(unshuffled.get(i));
                }
            }
            items.clear();
            items.addAll(ordered);
            unshuffled = null;
        }
        // With no current entry the index is left as it was.
        index = current == null ? index : items.indexOf(current);
        notifyChanged();
    }

    /** True while more entries are being fetched; this queue holds all of its entries from the start. */
    public boolean isLoading() {
        return false;
    }

    /** Fetches the next entries; a queue built from a list has none left to fetch. */
    public void loadMore() {
    }

    private void notifyChanged() {
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onQueueChanged();
        }
    }
}
