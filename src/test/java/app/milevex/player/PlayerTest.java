/*
 * Plays items through MainActivity's bottom-sheet player, using a BackgroundPlayer that
 * Robolectric builds and binds by hand. The tests check play, pause, seek, replay, close, repeat,
 * shuffle and queue edits through control icon resource ids and text with visibility. launch
 * clears Navigator's registration, hands the service's binder to bindService and starts the app.
 * Tests call service.onCreate only after a play request, and tearDown destroys the service. The
 * h2000dp height keeps queue rows laid out for findViewHolderForAdapterPosition.
 */
package app.milevex.player;

import aab.descargarmusica.navigation.Navigator;
import apiserver.ApiServer;
import apphost.AppHost;
import app.milevex.EntryActivity;

import android.content.ComponentName;
import android.view.View;
import android.widget.*;

import androidx.recyclerview.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static aab.descargarmusica.R.drawable.*;
import static aab.descargarmusica.R.id.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PlayerTest {
    BackgroundPlayer service;
    MainActivity main;

    @After
    public void tearDown() {
        service.onDestroy();
    }

    RecyclerView launch() throws Exception {
        Navigator.unregister();
        var app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(BackgroundPlayer.class).get();
        // Any bindService call for BackgroundPlayer returns this binder, so the activity talks to
        // this exact service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundPlayer.class),
                service.onBind(null));
        main = AppHost.launch(EntryActivity.class, null, MainActivity.class);
        RecyclerView list = v(recycler_view);
        assertTrue(run(() -> list.getChildCount() > 0));
        return list;
    }

    static boolean run(BooleanSupplier ok) throws Exception {
        // Each round advances the main looper 20 ms and sleeps 1 ms so other threads can post
        // results. At most 1500 rounds run, which is 30 seconds of looper time, and then the
        // condition is read one last time.
        for (int i = 0; i < 1500 && !ok.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(1);
        }
        return ok.getAsBoolean();
    }

    <T extends View> T v(int id) {
        return (T) main.findViewById(id);
    }

    void click(int id) {
        v(id).performClick();
    }

    int icon(int id) {
        // Returns the drawable's source resource id, so icons are compared as ids such as
        // ic_pause_white.
        return shadowOf(((ImageButton) v(id)).getDrawable()).getCreatedFromResId();
    }

    boolean shows(int id) throws Exception {
        return run(() -> icon(control_play_pause) == id);
    }

    String text(int id) {
        // The visibility code is appended: 0 is View.VISIBLE and 4 is View.INVISIBLE.
        return ((TextView) v(id)).getText() + " " + v(id).getVisibility();
    }

    void menu(View row, int button, int entry) {
        row.findViewById(button).performClick();
        // Clicks the row's menu button, then fires the item with id entry in the popup that
        // opened.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(entry, 0);
    }

    RecyclerView.ViewHolder row(int i) {
        return ((RecyclerView) v(play_queue)).findViewHolderForAdapterPosition(i);
    }

    @Test
    public void tapPlaysStreamWithPauseSeekReplayAndClose() throws Exception {
        ApiServer server = ApiServer.start(8089);
        try {
            launch().getChildAt(0).performClick();
            service.onCreate();
            SeekBar bar = v(seek_bar);
            // Waits until the pause icon shows and the seek bar has moved past 0.
            assertTrue(run(() -> icon(control_play_pause) == ic_pause_white && bar.getProgress() > 0));
            // Title and artist are visible and the end time is 0:01, while the Preparing - %0
            // status is invisible.
            assertEquals("Summer Lights 0 Nova Reyes 0 0:01 0 Preparing - %0 4",
                    text(song_name) + " " + text(artist_name) + " " + text(end_time) + " " + text(status));
            click(control_play_pause);
            assertTrue(shows(ic_play_arrow_white));
            // The start and stop tracking calls wrap the progress change, so it counts as a user
            // seek to half the bar.
            main.onStartTrackingTouch(bar);
            bar.setProgress(bar.getMax() / 2);
            main.onStopTrackingTouch(bar);
            click(control_play_pause2);
            assertTrue(shows(ic_pause_white));
            // After resuming, progress is at least the seek point, and playing to the end switches
            // the icon to replay.
            assertTrue(bar.getProgress() >= bar.getMax() / 2);
            assertTrue(shows(ic_replay_white));
            click(control_play_pause);
            assertTrue(shows(ic_pause_white));
            click(control_close);
            // Close hides the bottom sheet and leaves the play icon showing.
            assertTrue(run(() -> !v(bottom_sheet).isShown()));
            assertEquals(ic_play_arrow_white, icon(control_play_pause));
        } finally {
            server.stop();
        }
    }

    @Test
    public void queueWrapsShowsLoadErrorAndEditsAroundCurrent() throws Exception {
        ApiServer server = ApiServer.start(8089);
        try {
            RecyclerView list = launch();
            // Popup entry 4 on the first row starts playback. Then entry 5 and the second row's
            // add button lead to the Added to the play queue toast, the second toast shown.
            menu(list.getChildAt(0), browse_menu, 4);
            service.onCreate();
            assertTrue(shows(ic_pause_white));
            menu(list.getChildAt(0), browse_menu, 5);
            list.getChildAt(1).findViewById(browse_add).performClick();
            assertEquals("Added to the play queue 2",
                    ShadowToast.getTextOfLatestToast() + " " + ShadowToast.shownToastCount());
        } finally {
            server.stop();
        }
        // From here the server is stopped, so any item that still needs loading fails.
        var queue = main.playerService.getPlayQueue();
        click(control_repeat);
        // Two taps cycle the repeat mode to repeat-all.
        click(control_repeat);
        assertEquals(exo_controls_repeat_all, icon(control_repeat));
        // Going backward reaches an item that cannot load now: the progress bar shows, then the
        // load error, with Midnight Drive as the title.
        click(control_backward);
        assertTrue(v(control_progress_bar).isShown());
        assertTrue(run(() -> text(status).equals("Could not load this item 0")));
        assertEquals("Midnight Drive 0", text(song_name));
        ImageButton shuffle = v(control_shuffle);
        click(control_shuffle);
        // Shuffle on gives full alpha and moves the current item to index 0. Shuffle off gives
        // alpha 77 and puts it back at 18.
        assertEquals("255 0", shuffle.getImageAlpha() + " " + queue.getIndex());
        click(control_shuffle);
        assertEquals("77 18", shuffle.getImageAlpha() + " " + queue.getIndex());
        // Under repeat-all, going forward from index 18 wraps to 0.
        click(control_forward);
        assertEquals(0, queue.getIndex());
        shadowOf(getMainLooper()).idle();
        var field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        // The play queue's first item decoration is its ItemTouchHelper. Its callback is read by
        // reflection so moves and swipes can be driven directly.
        var touch = (ItemTouchHelper.Callback) field.get(((RecyclerView) v(play_queue)).getItemDecorationAt(0));
        touch.onMove(v(play_queue), row(0), row(1));
        touch.onMove(v(play_queue), row(2), row(0));
        // The left swipe removes one row, which leaves the queue at 17 items.
        touch.onSwiped(row(3), ItemTouchHelper.LEFT);
        // Queue menu entry 0 on the current first row makes Summer Lights the song, and tapping
        // row 2 then plays Electric Heart.
        menu(row(0).itemView, queue_menu, 0);
        assertEquals("Summer Lights 0", text(song_name));
        row(2).itemView.performClick();
        assertEquals("Electric Heart 0 17", text(song_name) + " " + queue.size());
    }
}
