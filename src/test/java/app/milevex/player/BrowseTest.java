/*
 * Exercises MainActivity's browsing against the ApiServer: categories, search suggestions, paging
 * and failure states, each read from whatever fragment currently fills fragmentContainer. Before
 * launching, the setup empties Navigator's static listener list by reflection, then waits until
 * Summer Lights heads the first category. The helpers poll up to 10 seconds for a row prefix, an
 * adapter size or a toast count. tearDown undoes the RxJava IO scheduler swap made by the paging
 * test.
 */
package app.milevex.player;

import aab.descargarmusica.R;
import aab.descargarmusica.navigation.Navigator;
import aab.milevex.fragments.InfoItemsFragment;
import apiserver.ApiServer;
import apphost.AppHost;
import app.milevex.EntryActivity;

import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    private ApiServer server;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        // Main screens of earlier tests are never destroyed here: drop them so only this test's screen navigates.
        Field listeners = Navigator.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).clear();
        server = ApiServer.start(8089);
        main = AppHost.launch(EntryActivity.class, null, MainActivity.class);
        // Every test starts from the first category already loaded.
        shows("[Summer Lights");
    }

    @After
    public void stop() {
        // Without this reset, later tests would send IO work to a TestScheduler that never runs
        // it.
        RxJavaPlugins.reset();
        server.stop();
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private RecyclerView list() {
        View root = shown().getView();
        // The root view is either the RecyclerView itself or contains one under recycler_view.
        return root instanceof RecyclerView ? (RecyclerView) root : root.findViewById(R.id.recycler_view);
    }

    private void shows(String rows) {
        assertTrue(rows, AppHost.waitUntil(() -> AppHost.rows(list()).toString().startsWith(rows), 10_000));
    }

    private boolean count(int count) {
        return AppHost.waitUntil(() -> list().getAdapter().getItemCount() == count, 10_000);
    }

    private boolean toasts(int count) {
        return AppHost.waitUntil(() -> ShadowToast.shownToastCount() == count, 10_000);
    }

    private int suggested() {
        // This is the number of rows in the search view's suggestion cursor.
        return main.searchView.getSuggestionsAdapter().getCursor().getCount();
    }

    @Test
    public void listsAndHomeOpenCategories() {
        RecyclerView menu = main.findViewById(R.id.menu_list);
        // Drawer row 1 opens the category list, and its row 1 is Rock, whose first song is Thunder
        // Valley Rising.
        menu.getChildAt(1).performClick();
        shows("[Top Hits |, Rock |, Chill |]");
        list().getChildAt(1).performClick();
        // Running pending transactions makes the new InfoItemsFragment current, so its loader is
        // read while still visible and read again after the rows arrive.
        main.getSupportFragmentManager().executePendingTransactions();
        assertEquals(View.VISIBLE, ((InfoItemsFragment) shown()).loaderLayout.getVisibility());
        shows("[Thunder Valley Rising | Iron Meadow | 5:01");
        assertEquals(View.GONE, ((InfoItemsFragment) shown()).loaderLayout.getVisibility());
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_lists, 0);
        shows("[Top Hits |, Rock |");
        menu.getChildAt(0).performClick();
        shows("[Summer Lights |");
    }

    @Test
    public void suggestionsAndAPickedOneSearch() throws Exception {
        // setSearchableInfo needs a SearchableInfo. The hidden getActivityMetaData builds one from
        // R.xml.searchable for this activity.
        Method info = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class, XmlPullParser.class, ComponentName.class);
        info.setAccessible(true);
        main.searchView.setSearchableInfo((SearchableInfo) info.invoke(null, main, main.getResources().getXml(R.xml.searchable), main.getComponentName()));
        main.searchView.setQuery("lig", false);
        // With lig no suggestion appears within one second, while ligh yields exactly four.
        assertFalse(AppHost.waitUntil(() -> suggested() > 0, 1_000));
        main.searchView.setQuery("ligh", false);
        assertTrue(AppHost.waitUntil(() -> suggested() == 4, 10_000));
        ((AutoCompleteTextView) main.searchView.findViewById(R.id.search_src_text)).getOnItemClickListener().onItemClick(null, null, 1, 1);
        // Clicking suggestion 1 starts a search intent, which is passed back through onNewIntent.
        // The result list opens with a header row holding the picked text, then the match.
        main.onNewIntent(shadowOf(main).getNextStartedActivity());
        shows("[City Lights Tonight |, City Lights Tonight | Lia Moreno | 2:56");
    }

    @Test
    public void scrollingAppendsPagesUntilAllLoaded() throws Exception {
        // A query list opens with a header row holding the query text, followed by the results.
        main.showQueryFragment("er");
        shows("[er |, Summer Lights | Nova Reyes");
        TestScheduler io = new TestScheduler();
        // From here on, each page request waits until triggerActions releases it.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        // Each scroll callback is delivered twice before the posted load runs: still one page is requested.
        Field field = RecyclerView.class.getDeclaredField("mScrollListeners");
        field.setAccessible(true);
        // The first registered scroll listener is the fragment's pager. Adding a forwarder
        // delivers every scroll to it twice.
        RecyclerView.OnScrollListener paging = ((List<RecyclerView.OnScrollListener>) field.get(list())).get(0);
        list().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                paging.onScrolled(view, dx, dy);
            }
        });
        list().scrollToPosition(5);
        // Scrolling near the end raises the item count to 7 and pageNumber to 2 while the request
        // still waits. Releasing it gives 8.
        assertTrue(count(7));
        assertEquals(2, ((InfoItemsFragment) shown()).pageNumber);
        io.triggerActions();
        assertTrue(count(8));
        list().scrollToPosition(7);
        // The next scroll raises the count to 9, and releasing that page ends with the all_loaded
        // toast.
        assertTrue(count(9));
        io.triggerActions();
        assertTrue(toasts(1));
        assertEquals(main.getString(R.string.all_loaded), ShadowToast.getTextOfLatestToast());
        // Once everything is loaded, scrolling away and back requests nothing more, and the count
        // stays 8.
        list().scrollToPosition(0);
        AppHost.waitUntil(() -> false, 200);
        list().scrollToPosition(7);
        AppHost.waitUntil(() -> false, 200);
        assertTrue(count(8));
    }

    @Test
    public void failuresAndEmptyOrErrorPages() {
        // The server answers the pop category with 404. Its status text is toasted and the loader
        // is hidden.
        Navigator.openCategory("Pop", "pop");
        assertTrue(toasts(1));
        assertEquals("HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, ((InfoItemsFragment) shown()).loaderLayout.getVisibility());
        // A query with no results toasts and leaves only its header row, and tapping that row
        // toasts again.
        main.showQueryFragment("zzzz");
        assertTrue(toasts(2));
        assertTrue(count(1));
        shows("[zzzz |");
        list().getChildAt(0).performClick();
        assertTrue(toasts(3));
        // A blank query also toasts and leaves a single row.
        main.showQueryFragment(" ");
        assertTrue(toasts(4));
        assertTrue(count(1));
        main.showQueryFragment("er");
        shows("[er |, Summer Lights");
        // With the server stopped, the next page request fails: a toast appears and the list is
        // left at 6 items.
        server.stop();
        list().scrollToPosition(5);
        assertTrue(toasts(5));
        assertTrue(count(6));
        main.showQueryFragment("rock");
        // A new query without a server shows noResultLayout.
        assertTrue(AppHost.waitUntil(() -> ((InfoItemsFragment) shown()).noResultLayout.getVisibility() == View.VISIBLE, 10_000));
    }
}
