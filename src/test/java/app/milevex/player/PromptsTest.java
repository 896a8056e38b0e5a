/*
 * Checks the prompts MainActivity shows at start and from the drawer: promo banner, update,
 * promos, rating thresholds, contact, share, privacy and the exit question. setUp loads the config
 * from the ApiServer into AppContext so tests can edit it. start seeds the rating and downloads
 * preferences, clears recorded dialogs, builds an activity and waits for ratingDisposable to be
 * disposed before anything is read. dialogs turns the showing dialogs into
 * heading|negative|positive strings, with ~ marking a cancelable one.
 */
package app.milevex.player;

import aab.descargarmusica.R;
import apiserver.ApiServer;
import apphost.AppHost;
import app.milevex.AppContext;
import app.milevex.PrivacyActivity;
import app.milevex.api.ApiClient;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PromptsTest {
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start(8089);
        AppContext.getInstance().config = ApiClient.service.getConfig().blockingGet();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startPromptsByTheirRules() {
        var info = AppContext.getInstance().config.info;
        // Gson parses these unquoted names and values leniently. The four promos vary requiresAds,
        // frequency, versionRule and packageName, and the fourth uses the app's own package.
        var extra = new Gson().fromJson("{promoBanner:{packageName:b,title:B},promos:[{id:1,title:P1,"
                + "requiresAds:true,frequency:f,versionRule:{operator:all}},{id:2,title:P2,frequency:single,versionRule:{operator:ge}},"
                + "{id:3,frequency:f,versionRule:{operator:le,version:100}},{id:4,packageName:aab.descargarmusica}]}", info.getClass());
        info.promoBanner = extra.promoBanner;
        info.promos = extra.promos;
        info.latestVersion = 102;
        start(-1, 0);
        // At latestVersion 102 the banner, an update prompt, P2 and P1 show, while promos 3 and 4
        // never appear.
        assertEquals("[B||Yes, ~Update available|Later|Update, P2||Yes, P1||Yes]", dialogs());
        info.latestVersion = 101;
        // At 101 the update prompt and P2 no longer show.
        start(-1, 0);
        assertEquals("[B||Yes, P1||Yes]", dialogs());
    }

    @Test
    public void ratingPromptThresholds() {
        // Each pair is {rating, downloads} and records the first letter of the body, or - when no
        // dialog shows. Prompts start at 6 downloads for rating -1, 21 for 0, 16 for 1, 11 for 2
        // and 6 for 3; ratings 4 and 5 never prompt, even at 99.
        int[][] cases = {{-1, 5}, {-1, 6}, {0, 20}, {0, 21}, {1, 15}, {1, 16}, {2, 10}, {2, 11}, {3, 5}, {3, 6}, {4, 99}, {5, 99}};
        String bodies = "";
        for (int[] c : cases) {
            start(c[0], c[1]);
            bodies += last() == null ? '-' : text(last(), R.id.dialog_body).charAt(0);
        }
        assertEquals("-D-Y-Y-Y-Y--", bodies);
    }

    @Test
    public void drawerRateShareContactPrivacy() {
        var main = start(-1, 0);
        AppContext.getInstance().config.info.privacyUrl = "x:/p";
        rate(main, 2);
        // Two stars store rating 2 in the activity preferences and open the cancelable Contact us
        // dialog.
        assertEquals("{rating=2, downloads=0} [~Contact us|Cancel|Send]", main.getPreferences(0).getAll() + " " + dialogs());
        ShadowDialog.reset();
        // Five stars start a market details intent, and drawer row 7 starts a chooser whose
        // wrapped intent carries the share text.
        rate(main, 5);
        var started = shadowOf(main);
        String opened = started.getNextStartedActivity().getDataString();
        click(main, 7);
        opened += ((Intent) started.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // Row 8 reopens the Contact us dialog, and row 9 starts PrivacyActivity, whose WebView
        // loads privacyUrl.
        click(main, 8);
        click(main, 9);
        WebView page = Robolectric.buildActivity(PrivacyActivity.class, started.getNextStartedActivity()).setup().get().findViewById(R.id.privacy_web_view);
        assertEquals("market://details?id=aab.descargarmusicaDescargar Musica https://play.google.com/store/apps/details?id="
                + "aab.descargarmusica [~Contact us|Cancel|Send] x:/p", opened + " " + dialogs() + " " + shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void backClosesDrawersThenAsks() {
        var main = start(-1, 0);
        main.drawerLayout.openDrawer(main.rightDrawer, false);
        main.drawerLayout.openDrawer(main.leftDrawer, false);
        String open = "";
        for (int i = 0; i < 3; i++) {
            // The first back leaves the left drawer open, the second closes it, and the third
            // shows the Exit dialog. Idling and computeScroll let each drawer animation finish
            // before its state is read.
            main.onBackPressed();
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            main.drawerLayout.computeScroll();
            shadowOf(getMainLooper()).idle();
            open += main.drawerLayout.isDrawerOpen(main.leftDrawer);
        }
        assertEquals("truefalsefalse[Exit|No|Yes]", open + dialogs());
        // Yes on the exit dialog finishes the activity.
        yes(last());
        assertTrue(main.isFinishing());
    }

    private static MainActivity start(int rating, int downloads) {
        // commit writes synchronously, so the activity reads these values when it is built.
        AppContext.getInstance().getSharedPreferences(MainActivity.class.getName(), 0).edit().putInt("rating", rating).putInt("downloads", downloads).commit();
        ShadowDialog.reset();
        var main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(AppHost.waitUntil(() -> main.ratingDisposable.isDisposed(), 10_000));
        return main;
    }

    private static void click(MainActivity main, int entry) {
        ((ViewGroup) main.findViewById(R.id.menu_list)).getChildAt(entry).performClick();
    }

    private static Dialog last() {
        return ShadowDialog.getLatestDialog();
    }

    private static void rate(MainActivity main, int stars) {
        click(main, 6);
        // Waits up to 9 seconds for the rating dialog. Stars are the children of dialog_stars, so
        // star n is child n - 1.
        AppHost.waitUntil(() -> last() != null, 9000);
        ((ViewGroup) last().findViewById(R.id.dialog_stars)).getChildAt(stars - 1).performClick();
        yes(last());
    }

    private static void yes(Dialog dialog) {
        dialog.findViewById(R.id.dialog_positive).performClick();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view counts as empty text, so a missing button leaves a blank field in dialogs.
        return view.isShown() ? view.getText() + "" : "";
    }

    /** heading|negative|positive of each showing dialog, "~" first if cancelable */
    private static String dialogs() {
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).map(d -> (shadowOf(d).isCancelable() ? "~" : "")
                + text(d, R.id.dialog_heading) + "|" + text(d, R.id.dialog_negative) + "|" + text(d, R.id.dialog_positive)).toList().toString();
    }
}
