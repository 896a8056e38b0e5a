/*
 * Robolectric tests of the "Watch video" action in a list row's popup menu. Before each test the
 * stub API server is started on port 8089 and AppHost follows the activities EntryActivity starts
 * until a MainActivity is up; after each test the server is stopped. Each test picks the action
 * through watch() and then checks the embed URL the video WebView loaded and which layouts show.
 * The cases are: in the bottom sheet, in full screen through its chrome client, after playback
 * starts, and in a separate WatchActivity when the list is outside MainActivity.
 */
package app.milevex.player;

import aab.descargarmusica.R;
import aab.descargarmusica.WatchActivity;
import aab.descargarmusica.util.VideoChromeClient;
import aab.milevex.fragments.InfoItemsFragment;
import apiserver.ApiServer;
import apphost.AppHost;
import app.milevex.EntryActivity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WatchVideoTest {
    /**
     * Must match the port given to ApiServer.start in setUp; a loaded URL is this prefix followed
     * by the catalog id of the row watched.
     */
    private static final String BASE = "http://127.0.0.1:8089/embed/";
    /**
     * Tests mask the window flags with FLAGS, so other flags do not matter: the masked value
     * equals FLAGS only when both are set, and is 0 when both are cleared.
     */
    private static final int FLAGS = LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_KEEP_SCREEN_ON;
    private ApiServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start(8089);
        main = AppHost.launch(EntryActivity.class, null, MainActivity.class);
    }

    @After
    public void tearDown() {
        // Stopping frees port 8089, which the next test's setUp binds again.
        server.stop();
    }

    /**
     * Rows appear only after the server answers, so this first runs the main looper for up to 10
     * seconds until the row exists, and fails otherwise; only then can its browse menu be opened
     * and item id 2 performed.
     */
    private static void watch(RecyclerView list, int row) {
        assertTrue(AppHost.waitUntil(() -> list.getChildCount() > row, 10_000));
        list.getChildAt(row).findViewById(R.id.browse_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Watch video", menu.getMenu().findItem(2).getTitle().toString());
        menu.getMenu().performIdentifierAction(2, 0);
    }

    private int shown(int id) {
        return main.findViewById(id).getVisibility();
    }

    /**
     * The WebView is expected at index 1 of nonVideoLayout; getChildAt gives null once that index
     * no longer exists, which is how the tests see that the video was removed.
     */
    private WebView video() {
        return (WebView) ((ViewGroup) main.findViewById(R.id.nonVideoLayout)).getChildAt(1);
    }

    @Test
    public void watchInSheetThenHeaderTapCloses() {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        watch(list, 0);
        WebView web = video();
        assertEquals(BASE + "pTyGJMuHbEL", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, shown(R.id.nonVideoLayout));
        assertEquals(View.GONE, shown(R.id.play_queue));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(main.findViewById(R.id.bottom_sheet)).getState());

        watch(list, 1);
        // Watching a second row must reuse the same WebView rather than add another.
        assertSame(web, video());
        assertEquals(BASE + "31IeL2HPcHy", shadowOf(web).getLastLoadedUrl());

        main.findViewById(R.id.videoHeader).performClick();
        assertEquals(View.GONE, shown(R.id.nonVideoLayout));
        assertEquals(View.VISIBLE, shown(R.id.play_queue));
        assertSame(null, video());
    }

    @Test
    public void fullScreenFlagsSetAndUndone() {
        watch(main.findViewById(R.id.recycler_view), 0);
        VideoChromeClient chrome = (VideoChromeClient) shadowOf(video()).getWebChromeClient();
        ViewGroup full = main.findViewById(R.id.videoLayout);
        // A one-element array lets the lambda record the call, since a lambda can only capture
        // effectively final locals.
        boolean[] hidden = new boolean[1];
        chrome.onShowCustomView(new View(main), () -> hidden[0] = true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, main.getRequestedOrientation());
        assertEquals(FLAGS, main.getWindow().getAttributes().flags & FLAGS);
        assertEquals(1, full.getChildCount());
        assertEquals(View.VISIBLE, full.getVisibility());
        assertEquals(View.GONE, shown(R.id.nonVideoLayout));

        chrome.onHideCustomView();
        // onHideCustomView must run the callback given to onShowCustomView and undo the
        // orientation, the flags and the layout change.
        assertTrue(hidden[0]);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        assertEquals(0, main.getWindow().getAttributes().flags & FLAGS);
        assertEquals(View.GONE, full.getVisibility());
        assertEquals(0, full.getChildCount());
        assertEquals(View.VISIBLE, shown(R.id.nonVideoLayout));
    }

    @Test
    public void playbackStartClosesVideo() throws Exception {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        watch(list, 0);
        ServiceController<BackgroundPlayer> player = Robolectric.buildService(BackgroundPlayer.class).create();
        try {
            // Hands this service's binder to bindService calls, so the app connects to this
            // BackgroundPlayer instance.
            shadowOf(main.getApplication()).setComponentNameAndServiceForBindService(null, player.get().onBind(null));
            list.getChildAt(1).performClick();
            long end = System.currentTimeMillis() + 30_000;
            // Runs the main looper in 20 ms steps for up to 30 seconds, sleeping 1 ms so other
            // threads can progress; a timeout does not fail here, the assertion below does.
            while (video() != null && System.currentTimeMillis() < end) {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(1);
            }
            assertEquals(View.GONE, shown(R.id.nonVideoLayout));
        } finally {
            // In finally, so the service is destroyed even when an assertion fails.
            player.destroy();
        }
    }

    @Test
    public void watchOutsideMainOpensOwnScreen() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow adds the fragment synchronously, so its recycler view exists before watch
        // looks for rows.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new InfoItemsFragment("rock", "Rock")).commitNow();
        watch(host.findViewById(R.id.recycler_view), 0);
        // Outside MainActivity, watching starts another activity; its intent is built here into a
        // WatchActivity, whose content child 0 is expected to be the WebView.
        Intent intent = shadowOf(host).getNextStartedActivity();
        ViewGroup content = Robolectric.buildActivity(WatchActivity.class, intent).setup().get().findViewById(android.R.id.content);
        assertEquals(BASE + "jR3j1twdTKW", shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
    }
}
