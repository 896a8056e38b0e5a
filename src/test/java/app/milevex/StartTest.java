/*
 * Launches the app through EntryActivity into MainActivity and checks the first screen two ways.
 * With the ApiServer running, it checks the first category's title, the ten leading drawer rows
 * and the first song row. With no server started, AppContext must be in offline mode and the
 * drawer holds exactly five rows.
 */
package app.milevex;

import aab.descargarmusica.R;
import apiserver.ApiServer;
import apphost.AppHost;
import app.milevex.player.MainActivity;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void onlineStartShowsFirstCategoryAndModeOneMenu() throws Exception {
        ApiServer server = ApiServer.start(8089);
        try {
            MainActivity main = AppHost.launch(EntryActivity.class, null, MainActivity.class);
            RecyclerView list = main.findViewById(R.id.recycler_view);
            // waitUntil polls for up to 10 seconds and returns whether the list got children, so a
            // load that never fills the list fails here, before the title is read.
            assertTrue(AppHost.waitUntil(() -> list.getChildCount() > 0, 10_000));
            assertEquals("Top Hits", main.getTitle().toString());
            List<String> menu = AppHost.rows(main.findViewById(R.id.menu_list));
            // Only the first ten rows are compared, because other tests show ad rows such as
            // Remove ads appended after Privacy policy.
            assertEquals(Arrays.asList("Home |", "Lists |", "Favourites |", "My music |", "Videos |", "All music |",
                    "Rate us |", "Share |", "Contact us |", "Privacy policy |"), menu.subList(0, 10));
            assertTrue(AppHost.rows(list).get(0).startsWith("Summer Lights | Nova Reyes | 3:34"));
        } finally {
            // The stop call sits in finally, so the server is stopped even when an assertion
            // throws.
            server.stop();
        }
    }

    @Test
    public void startWithoutServerShowsOfflineMenu() {
        // No server is started in this test, so the app has no API to reach during launch.
        MainActivity main = AppHost.launch(EntryActivity.class, null, MainActivity.class);
        assertTrue(AppContext.getInstance().offlineMode);
        // The whole drawer is compared here, not a prefix: offline the list holds only these five
        // rows.
        assertEquals(Arrays.asList("My music |", "Videos |", "All music |", "Contact us |", "Privacy policy |"),
                AppHost.rows(main.findViewById(R.id.menu_list)));
    }
}
