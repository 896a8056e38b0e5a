/*
 * Robolectric tests of the local file lists. Before launch they create a.mp3, b.mp3 and v.mp4 in
 * the download directory and c.mp3 in the public Music directory. As asserted, lists are sorted by
 * name: My music shows only download-directory audio, All music adds the Music directory, and
 * Videos shows v. Offline tests run without the server.
 */
package aab.milevex.fragments;

import aab.descargarmusica.R;
import apiserver.ApiServer;
import app.milevex.*;
import app.milevex.player.MainActivity;

import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.io.File;

import static android.Manifest.permission.*;
import static android.os.Environment.*;
import static android.os.Looper.getMainLooper;
import static apphost.AppHost.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalMediaTest {
    final String[] P = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};
    ApiServer server;
    MainActivity main;
    final String dir = AppContext.getInstance().downloadDir;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /**
     * online starts the server, and granted gives storage permissions before launch; the files
     * exist either way.
     */
    void start(boolean online, boolean granted) throws Exception {
        server = online ? ApiServer.start(8089) : null;
        if (granted) shadowOf(getApplication()).grantPermissions(P);
        File music = getExternalStoragePublicDirectory(DIRECTORY_MUSIC);
        music.mkdirs();
        new File(music, "c.mp3").createNewFile();
        for (String n : new String[]{"b.mp3", "a.mp3", "v.mp4"}) new File(dir, n).createNewFile();
        main = launch(EntryActivity.class, null, MainActivity.class);
    }

    RecyclerView list() {
        // Idles the main looper first, so pending list updates have been applied.
        shadowOf(getMainLooper()).idle();
        return main.findViewById(R.id.recycler_view);
    }

    void drawer(String e) {
        RecyclerView m = main.findViewById(R.id.menu_list);
        m.getChildAt(rows(m).indexOf(e + " |")).performClick();
    }

    String rowMenu(int r, int id) {
        list().getChildAt(r).findViewById(R.id.browse_menu).performClick();
        var menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // Waits for the item to appear in the menu, then triggers it and returns its title.
        assertTrue(waitUntil(() -> menu.findItem(id) != null, 5_000));
        menu.performIdentifierAction(id, 0);
        return "" + menu.findItem(id).getTitle();
    }

    void toast(String t) {
        assertTrue(waitUntil(() -> t.equals(ShadowToast.getTextOfLatestToast()), 5_000));
    }

    android.content.Intent tap(int r) {
        list().getChildAt(r).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void localListsNeedPermission() throws Exception {
        start(false, false);
        // The permission request is made at launch with code 1. A denial shows a toast and no
        // list. Granting later and opening an entry shows the lists without a new request.
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(1, P, new int[]{-1, -1});
        toast(main.getString(R.string.permissions));
        assertNull(main.findViewById(R.id.recycler_view));
        shadowOf(getApplication()).grantPermissions(P);
        drawer("My music");
        assertEquals(asList("a |", "b |"), rows(list()));
        drawer("Videos");
        assertEquals(asList("v |"), rows(list()));
        drawer("All music");
        assertEquals(asList("a |", "b |", "c |"), rows(list()));
    }

    @Test
    public void favouritesToggleFromStreamMenu() throws Exception {
        start(true, true);
        assertTrue(waitUntil(() -> rows(list()).size() > 0, 10_000));
        var row = rows(list()).get(0);
        // Menu item 3 adds to favourites, and its title turns into the remove action once the item
        // is a favourite.
        assertEquals("Add to favourites", rowMenu(0, 3));
        toast("Added to favourites");
        drawer("Favourites");
        assertTrue(waitUntil(() -> rows(list()).equals(asList(row)), 5_000));
        assertEquals("Remove from favourites", rowMenu(0, 3));
        toast("Removed from favourites");
        assertTrue(waitUntil(() -> main.findViewById(R.id.no_result_layout).isShown(), 5_000));
    }

    @Test
    public void offlineFileMenuAndFileRules() throws Exception {
        start(false, true);
        assertEquals(asList("a |", "b |"), rows(list()));
        // Item 1 renames the file: the dialog offers the name without its extension, and the file
        // becomes z.mp3. Item 2 deletes b.mp3. Item 4 starts the player service. Item 5 adds the
        // file to the play queue.
        rowMenu(0, 1);
        var d = ShadowDialog.getLatestDialog();
        EditText input = d.findViewById(R.id.dialog_input);
        assertEquals("a", "" + input.getText());
        input.setText("z");
        d.findViewById(R.id.dialog_positive).performClick();
        assertEquals(asList("z |", "b |"), rows(list()));
        assertTrue(new File(dir, "z.mp3").exists());
        rowMenu(1, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        assertEquals(asList("z |"), rows(list()));
        assertFalse(new File(dir, "b.mp3").exists());
        rowMenu(0, 4);
        assertNotNull(shadowOf(main).getNextStartedService());
        rowMenu(0, 5);
        toast("Added to the play queue");
    }

    @Test
    public void fileTapPromptsOnceSendsToPlayerOrPlays() throws Exception {
        start(true, true);
        main.findViewById(R.id.downloads).performClick();
        // With no external player set, a tap starts the player service and opens no activity.
        assertNull(tap(0));
        assertNotNull(shadowOf(main).getNextStartedService());
        AppContext.getInstance().config.features.externalPlayer.packageName = "com.x";
        tap(0);
        tap(1);
        // Two taps show only one install prompt. Its button opens the store page for the package.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Button ok = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive);
        assertEquals("Install", "" + ok.getText());
        ok.performClick();
        assertEquals("market://details?id=com.x", shadowOf(main).getNextStartedActivity().getDataString());
        shadowOf(main.getPackageManager()).addPackage("com.x");
        // Once the package is installed, the tap sends the file path to it in the "data" extra.
        var sent = tap(1);
        assertEquals("com.x", sent.getPackage());
        assertEquals(dir + "/b.mp3", sent.getStringExtra("data"));
        drawer("Videos");
        // A video opens through a view intent with type video/mp4 and the file path.
        var view = tap(0);
        assertEquals("video/mp4", view.getType());
        assertEquals(dir + "/v.mp4", view.getData().getPath());
    }
}
