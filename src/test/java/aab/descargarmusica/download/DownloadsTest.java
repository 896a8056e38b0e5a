/*
 * Robolectric tests that drive MainActivity against a local ApiServer on port 8089 and check the
 * download flow. launch() sets the extractor config, empties the download list and waits for
 * results. finished() waits for the download bar to hide and returns the list rows. The Page
 * shadow records each WebView that loads a URL, so a test can feed its client fake requests and
 * errors.
 */
package aab.descargarmusica.download;

import aab.descargarmusica.R;
import aab.descargarmusica.adapters.DownloadAdapter;
import apiserver.ApiServer;
import apphost.AppHost;
import app.milevex.*;
import app.milevex.api.models.config.ConfigModel;
import app.milevex.model.*;
import app.milevex.player.MainActivity;

import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.File;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadsTest.Page.class)
public class DownloadsTest {
    static final String DONE = " | Downloaded | 100% |";
    ApiServer server;
    MainActivity main;
    RecyclerView results, list;
    DownloadAdapter downloads;

    /**
     * Replaces WebView.loadUrl so no page is really fetched; last is the view that asked most
     * recently.
     */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        static WebView last;
        @Implementation
        protected void loadUrl(String url) {
            last = (WebView) realView;
        }
    }

    @Before
    public void start() throws Exception {
        server = ApiServer.start(8089);
    }

    @After
    public void stop() {
        server.stop();
    }

    void launch(String extractors) {
        main = AppHost.launch(EntryActivity.class, null, MainActivity.class);
        // The same extractor list is used for both audio and video, so each test picks its
        // extractors with one string.
        AppContext.getInstance().config.extractors = new Gson().fromJson("{audioExtractors:[" + extractors
                + "],videoExtractors:[" + extractors + "]}", ConfigModel.Extractors.class);
        list = main.findViewById(R.id.download_list);
        downloads = (DownloadAdapter) list.getAdapter();
        // Removes downloads left from earlier runs, so the asserted lists start empty.
        while (downloads.getItemCount() > 0) {
            DownloadManager.remove(downloads.items.get(0));
        }
        results = main.findViewById(R.id.recycler_view);
        // Waits for at least two result rows, because the tests click rows 0 and 1.
        AppHost.waitUntil(() -> results.getChildCount() > 1, 10_000);
    }

    void grant() {
        shadowOf(main.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
    }

    void click(int row, int id) {
        results.getChildAt(row).findViewById(id).performClick();
    }

    String finished() {
        // Waits until the download bar is hidden, then idles the looper briefly so the list rows
        // are up to date.
        AppHost.waitUntil(() -> !main.findViewById(R.id.layout_download).isShown(), 20_000);
        ShadowLooper.idleMainLooper(100);
        return AppHost.rows(list).toString();
    }

    void drawer(String entry) {
        RecyclerView menu = main.findViewById(R.id.menu_list);
        menu.getChildAt(AppHost.rows(menu).indexOf(entry + " |")).performClick();
        ShadowLooper.idleMainLooper();
        results = main.findViewById(R.id.recycler_view);
    }

    WebView page() {
        // Clears the last page before waiting, so a view from an earlier download is not returned.
        Page.last = null;
        AppHost.waitUntil(() -> Page.last != null, 5_000);
        return Page.last;
    }

    @Test
    public void mp3AfterPermissionShowsBarListNotices() {
        launch("{name:api}");
        click(0, R.id.browse_audio);
        // Result code -1 is a denial: a toast appears and nothing is downloaded. Granting and
        // resending the result lets the first download proceed.
        main.onRequestPermissionsResult(1, null, new int[]{-1});
        assertTrue(ShadowToast.showedToast(main.getString(R.string.permissions)));
        assertEquals("[]", finished());
        grant();
        main.onRequestPermissionsResult(1, null, new int[]{0});
        finished();
        click(1, R.id.browse_audio);
        // The bar names the item being downloaded while the second row's download runs.
        assertEquals("Downloading MP3: Midnight Drive", "" + ((TextView) main.findViewById(R.id.txt_download_text)).getText());
        main.findViewById(R.id.layout_download).performClick();
        assertEquals("[MP3 | Summer Lights" + DONE + ", MP3 | Midnight Drive" + DONE + "]", finished());
        assertEquals(12582, new File(AppContext.getInstance().downloadDir, "Midnight Drive.mp3").length());
        // Reads the download counter and the ad counter from the activity preferences after two
        // downloads.
        assertEquals("2 1", main.getPreferences(0).getInt("downloads", 0) + " " + main.getPreferences(0).getLong("showed_ad_count", 0));
        main.findViewById(R.id.layoutNotification).performClick();
        ShadowLooper.idleMainLooper(1000);
        assertEquals("MP3 downloaded: Midnight Drive", "" + ((TextView) main.findViewById(R.id.txtNotification)).getText());
        main.findViewById(R.id.drawer_layout).computeScroll();
        assertTrue(main.findViewById(R.id.right_drawer).isShown());
    }

    @Test
    public void mp4ThroughConverterAndUnknownIdFails() {
        ApiServer.setMainHashDisabled(true);
        launch("{name:record}");
        grant();
        StringBuilder states = new StringBuilder();
        downloads.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            public void onItemRangeChanged(int position, int count) {
                states.append(downloads.items.get(position).status + "/" + downloads.items.get(position).progress + " ");
            }
        });
        click(0, R.id.browse_menu);
        // Menu action 1 downloads the MP4, and action 0 in the Videos list the MP3, as the later
        // asserts show.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(1, 0);
        assertEquals("[MP4 | Summer Lights" + DONE + "]", finished());
        assertTrue(states.toString().contains("1/0 3/33 3/66 "));
        drawer("Videos");
        click(0, R.id.browse_menu);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(0, 0);
        assertEquals("[MP4 | Summer Lights" + DONE + ", MP3 | Summer Lights" + DONE + "]", finished());
        drawer("My music");
        assertEquals("[Summer Lights |]", AppHost.rows(results).toString());
        // An item with an unknown id ends as Failed, and removing its row leaves the two finished
        // downloads.
        DownloadManager.enqueue(new DownloadItem(new MediaItem(MediaKind.AUDIO_STREAM, "x", "X")), main);
        assertEquals("[MP4 | Summer Lights" + DONE + ", MP3 | Summer Lights" + DONE + ", MP3 | X | Failed |]", finished());
        list.getChildAt(2).findViewById(R.id.download_remove).performClick();
        assertEquals(2, downloads.getItemCount());
    }

    @Test
    public void webViewExtractorFallsThroughOnPageErrors() {
        // The page extractor comes first and the api extractor after it.
        launch("{name:page,url:'http://127.0.0.1:8089/embed/'},{name:api}");
        grant();
        click(0, R.id.browse_audio);
        WebView page = page();
        // A media request from the page finishes the first download through the page extractor.
        shadowOf(page).getWebViewClient().shouldInterceptRequest(page, "http://127.0.0.1:8089/media/pTyGJMuHbEL.mp3");
        click(1, R.id.browse_audio);
        page = page();
        // Three load errors use up MAX_TRIES, so the second download falls through to the api
        // extractor and still finishes.
        for (int i = 0; i < 3; i++) {
            shadowOf(page).getWebViewClient().onReceivedError(page, -2, "", "");
        }
        assertEquals("[MP3 | Summer Lights" + DONE + ", MP3 | Midnight Drive" + DONE + "]", finished());
        // Also waits for the server to receive a report naming the page extractor.
        assertTrue(AppHost.waitUntil(() -> ApiServer.getReports().toString().contains("extractor=page"), 5_000));
    }
}
