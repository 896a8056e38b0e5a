/*
 * Drives ad display, consent and premium purchases in MainActivity against the ApiServer, using
 * BillingClient, MobileAds, InterstitialAd, ConsentInformation and OneSignal classes that the
 * tests can reset, count and trigger. Every test launches through EntryActivity and then waits for
 * the drawer to reach an expected row count, because the ad rows are added after launch: 10 with
 * none, 11 with Remove ads, 12 with Ad options as well. Billing state is reset before and after
 * each test, so a purchase made in one test does not carry into the next. The h1000dp height makes
 * RecyclerView create children for all drawer rows, which getChildAt by index needs.
 */
package app.milevex.player;

import aab.descargarmusica.R;
import apiserver.ApiServer;
import apphost.AppHost;
import app.milevex.AppContext;
import app.milevex.EntryActivity;
import app.milevex.billing.PurchaseManager;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.onesignal.OneSignal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class AdsPurchaseTest {
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start(8089);
        BillingClient.reset();
        MobileAds.initialize(null, (String) null);
    }

    @After
    public void tearDown() {
        // Reset, then refresh: this makes PurchaseManager drop any purchase completed in the test,
        // which the pause/resume check in the purchase test relies on too.
        BillingClient.reset();
        PurchaseManager.refreshPurchases();
        server.stop();
    }

    /**
     * Fails unless the drawer adapter reaches exactly n items within 5 seconds. The count tells
     * the ad state apart, for example 12 only once both Remove ads and Ad options are present.
     */
    private static MainActivity ready(MainActivity m, int n) {
        assertTrue(AppHost.waitUntil(() -> m.menuAdapter.getItemCount() == n, 5_000));
        return m;
    }

    private static MainActivity start(int n) {
        return ready(AppHost.launch(EntryActivity.class, null, MainActivity.class), n);
    }

    private static void idle() {
        // Advancing the main looper 50 ms runs work the app posted after the last action, such as
        // drawer updates and ad shows.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static List<String> menu(MainActivity m) {
        idle();
        return AppHost.rows(m.findViewById(R.id.menu_list));
    }

    private static void tap(MainActivity m, int row) {
        // menu is called for its idle step, so pending drawer changes are laid out before the
        // child at row is looked up and clicked.
        menu(m);
        ((RecyclerView) m.findViewById(R.id.menu_list)).getChildAt(row).performClick();
        idle();
    }

    @Test
    public void outsideRegionAdsStartAtOnce() {
        // The shown counter is static and is not reset between tests, so counts are compared
        // against the value read before launch.
        int shown = InterstitialAd.getShownCount();
        // Outside the consent region, Remove ads appears without any consent step, giving 11 rows.
        MainActivity m = start(11);
        var ads = AppContext.getInstance().config.ads;
        assertEquals("Remove ads |", menu(m).get(10));
        assertEquals(1, m.adContainer.getChildCount());
        assertEquals(ads.appId, MobileAds.getAppId());
        // One interstitial is shown as part of start-up.
        assertEquals(shown + 1, InterstitialAd.getShownCount());
        // Tapping the image ad container starts an activity whose data is the configured
        // bannerClickUrl.
        m.imgAdContainer.performClick();
        assertEquals(ads.bannerClickUrl, shadowOf(m).getNextStartedActivity().getDataString());
    }

    /**
     * The German locale places the device inside the consent region, and an UNKNOWN status makes
     * the app ask for consent before adding ad rows.
     */
    @Test
    @Config(qualifiers = "+de-rDE")
    public void insideRegionConsentBranches() {
        ConsentInformation.getInstance(AppContext.getInstance()).setConsentStatus(ConsentStatus.UNKNOWN);
        // Only 10 rows while the form is open: the ad rows wait for an answer.
        MainActivity m = start(10);
        assertTrue(m.consentForm.isShowing());
        // Answering the form with UNKNOWN and true brings up an alert titled Remove ads, and the
        // drawer then grows to 12 rows.
        m.consentForm.choose(ConsentStatus.UNKNOWN, true);
        assertEquals("Remove ads", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ready(m, 12);
        assertEquals("[Remove ads |, Ad options |]", menu(m).subList(10, 12).toString());
        // Row 11 is Ad options, and tapping it reopens the consent form.
        tap(m, 11);
        assertTrue(m.consentForm.isShowing());
        m.consentForm.choose(ConsentStatus.PERSONALIZED, false);
        // A fresh activity after a PERSONALIZED answer reaches 12 rows by itself.
        ready(Robolectric.buildActivity(MainActivity.class).setup().get(), 12);
        ConsentInformation.getInstance(m).setConsentStatus(ConsentStatus.UNKNOWN);
        AppContext.getInstance().config.ads.publisherId = "";
        // This launch checks that 12 rows still appear with consent back at UNKNOWN and
        // publisherId empty.
        ready(Robolectric.buildActivity(MainActivity.class).setup().get(), 12);
    }

    @Test
    public void interstitialEveryThirdCallUnlessAdsOff() {
        MainActivity m = start(11);
        var config = AppContext.getInstance().config;
        int shown = InterstitialAd.getShownCount();
        // Four calls after launch must add exactly two shows to the counter.
        for (int i = 0; i < 4; i++)
            m.showInterstitialIfDue();
        idle();
        assertEquals(shown + 2, InterstitialAd.getShownCount());
        // After provider 1 and frequency 1, the next three calls together add only one show; the
        // last of them comes after ads are disabled.
        config.interstitial.provider = 1;
        config.ads.interstitialFrequency = 1;
        m.showInterstitialIfDue();
        m.showInterstitialIfDue();
        PurchaseManager.getInstance().setAdsEnabled(false);
        m.showInterstitialIfDue();
        idle();
        assertEquals(shown + 3, InterstitialAd.getShownCount());
    }

    @Test
    public void buyEndsUnpaidUntilCompletedThenAdsOff() {
        MainActivity m = start(11);
        // Row 10 is Remove ads, and item 0 of its dialog list starts the monthly_premium billing
        // flow.
        tap(m, 10);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
        idle();
        assertEquals("monthly_premium", BillingClient.getLastFlowProductId());
        // Starting the flow alone leaves the app unpurchased; only completePurchase marks it
        // purchased and turns ads off.
        assertFalse(PurchaseManager.getInstance().isPurchased());
        BillingClient.completePurchase("monthly_premium");
        assertEquals(m.getString(R.string.p_monthly_success), ShadowToast.getTextOfLatestToast());
        assertTrue(PurchaseManager.getInstance().isPurchased());
        assertFalse(PurchaseManager.getInstance().isAdsEnabled());
        // One second of looper time lets the app start a follow-up MainActivity, which is then
        // built from that started intent.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        var next = Robolectric.buildActivity(MainActivity.class,
                shadowOf(m).getNextStartedActivity()).setup();
        // In the relaunched activity, row 10 reads Premium instead of Remove ads.
        assertEquals("Premium |", menu(ready(next.get(), 11)).get(10));
        BillingClient.reset();
        // With billing cleared, a pause and resume makes the activity recheck purchases, so
        // isPurchased turns false.
        next.pause().resume();
        assertFalse(PurchaseManager.getInstance().isPurchased());
    }

    private static RecyclerView list(MainActivity m) {
        View root = m.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView();
        // The fragment's root view is either the RecyclerView itself or a layout holding one under
        // recycler_view.
        return root instanceof RecyclerView ? (RecyclerView) root : root.findViewById(R.id.recycler_view);
    }

    private static boolean shows(MainActivity m, String rows) {
        // The rows are rendered as a list string and matched by prefix, so only the leading rows
        // matter; polling lasts up to 10 seconds.
        return AppHost.waitUntil(() -> AppHost.rows(list(m)).toString().startsWith(rows), 10_000);
    }

    @Test
    public void promoRowAfterPurchaseAndNavigationAfterRelaunch() {
        // The launched activity is only waited on. The directly built second activity is the one
        // that receives the purchase and starts the relaunch.
        start(11);
        var old = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(shows(old.get(), "[Summer Lights"));
        // A one_time_premium purchase places two rows, Play all and More music and videos, above
        // the songs once the activity is relaunched.
        BillingClient.completePurchase("one_time_premium");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        var next = Robolectric.buildActivity(MainActivity.class, shadowOf(old.get()).getNextStartedActivity()).setup();
        // The old activity is destroyed so that only the relaunched one reacts from here on.
        old.destroy();
        MainActivity m = ready(next.get(), 11);
        assertTrue(shows(m, "[Play all |, More music and videos |, Summer Lights"));
        // Row 1 is the More music and videos row, and it opens links.supportUrl.
        list(m).getChildAt(1).performClick();
        assertEquals(AppContext.getInstance().config.links.supportUrl, shadowOf(m).getNextStartedActivity().getDataString());
        // Drawer row 1 opens the category list, and its row 1 is Rock. Rock's songs get the same
        // two leading rows, and the title becomes Rock.
        tap(m, 1);
        assertTrue(shows(m, "[Top Hits |, Rock |"));
        list(m).getChildAt(1).performClick();
        assertTrue(shows(m, "[Play all |, More music and videos |, Thunder Valley Rising"));
        assertEquals("Rock", m.getTitle());
    }

    /**
     * Opening a notification with a URL starts EntryActivity, which finishes at once and opens
     * only that URL.
     */
    @Test
    public void notificationTapOpensOnlyItsUrl() {
        MainActivity m = start(11);
        assertTrue(OneSignal.openNotification("https://x.test/news"));
        var entry = Robolectric.buildActivity(EntryActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
        assertTrue(entry.isFinishing());
        assertEquals("https://x.test/news", shadowOf(entry).getNextStartedActivity().getDataString());
        // The 500 ms wait leaves time for any later start, and the assertNull then checks that
        // none happened.
        AppHost.waitUntil(() -> false, 500);
        assertNull(shadowOf(entry).getNextStartedActivity());
    }
}
