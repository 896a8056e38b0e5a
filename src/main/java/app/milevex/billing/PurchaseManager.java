/*
 * Static billing state is tied to one activity at a time. init connects a new BillingClient, and
 * its connection callback records readiness, re-reads owned purchases and starts the ads if
 * initializeAds was called in the meantime. Purchase updates from the client set the purchased
 * flag and reach the purchase listener. The instance part holds only that flag and an ads_enabled
 * preference. A release from the same activity clears the connection state.
 */
package app.milevex.billing;

import app.milevex.AppContext;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.h_2;
import com.google.android.gms.ads.MobileAds;

import java.util.Arrays;
import java.util.List;

/** Keeps the purchase state from the billing client, starts purchases, and starts the ads for users who did not buy. */
public class PurchaseManager {
    /**
     * The order matters: PurchaseDialog picks from this list by the row of the tapped label, so
     * monthly, weekly and one-time must stay in this order.
     */
    public static final List<String> PRODUCTS = Arrays.asList("monthly_premium", "weekly_premium", "one_time_premium");

    public interface PurchaseListener {
        void onPurchaseSuccess(h_2 purchase);
    }

    public interface PurchaseStateListener {
        void onAdsInitialized(boolean initialized);
    }

    private static PurchaseManager instance;
    /**
     * The activity given to init. release acts only for this same activity, and startAds needs it
     * to be non-null to initialize MobileAds.
     */
    private static Activity activity;
    private static BillingClient billingClient;
    /**
     * True from init until its connection callback runs. While it is set, initializeAds defers
     * startAds by setting adsPending instead.
     */
    private static boolean billingStarting;
    private static boolean billingReady;
    private static boolean adsInitialized;
    private static boolean adsPending;
    private static PurchaseListener purchaseListener;
    private static PurchaseStateListener purchaseStateListener;
    private final SharedPreferences preferences;
    /**
     * Kept only in memory and never written to preferences, so it is false after a process start
     * until refreshPurchases runs on a ready connection.
     */
    private boolean purchased;

    private PurchaseManager(Context context) {
        preferences = context.getSharedPreferences("purchases", Context.MODE_PRIVATE);
    }

    public static PurchaseManager getInstance() {
        // Built lazily from AppContext.getInstance(), not from the activity passed to init.
        if (instance == null)
            instance = new PurchaseManager(AppContext.getInstance());
        return instance;
    }

    /** Connects a billing client for this activity; its purchases are queried once it is ready. */
    public static void init(Activity activity) {
        // Ending the previous client first keeps a single connection open; that client's late
        // callback is then dropped by the identity check below.
        if (billingClient != null)
            billingClient.endConnection();
        PurchaseManager.activity = activity;
        billingStarting = true;
        billingReady = false;
        adsInitialized = false;
        adsPending = false;
        final BillingClient client = new BillingClient(activity, PurchaseManager::onPurchasesUpdated);
        billingClient = client;
        client.startConnection(responseCode -> {
            // A callback from a client that a later init replaced, or that release cleared to
            // null, is dropped, so stale results never overwrite the current state.
            if (client != billingClient)
                return;
            billingStarting = false;
            // Any response other than OK leaves billing not ready, so refreshPurchases returns at
            // once and purchase() returns false.
            billingReady = responseCode == BillingClient.OK;
            refreshPurchases();
            // Example: initializeAds called right after init finds billingStarting true, so the
            // ads start here, once purchases are known. A premium user then gets
            // onAdsInitialized(false).
            if (adsPending)
                startAds();
        });
    }

    public static void setPurchaseListener(PurchaseListener listener) {
        purchaseListener = listener;
    }

    public static void setPurchaseStateListener(PurchaseStateListener listener) {
        purchaseStateListener = listener;
    }

    public static boolean isAdsInitialized() {
        return adsInitialized;
    }

    /** Starts the ads once the purchases are known; onAdsInitialized(false) when the user has bought premium. */
    public static void initializeAds() {
        // Set before the check, so isAdsInitialized reports true once this has been called,
        // whether the ads are deferred, started or skipped.
        adsInitialized = true;
        // billingStarting is false both before any init and after release, so startAds then runs
        // at once and, with no activity, reports false.
        if (billingStarting)
            adsPending = true;
        else
            startAds();
    }

    private static void startAds() {
        adsPending = false;
        if (activity == null || getInstance().isPurchased()) {
            // Posted to the main looper, so the listener is called on the main thread and only
            // after initializeAds has returned.
            new Handler(Looper.getMainLooper()).post(() -> notifyAdsInitialized(false));
            return;
        }
        MobileAds.initialize(activity, () -> notifyAdsInitialized(true));
    }

    private static void notifyAdsInitialized(boolean initialized) {
        if (purchaseStateListener != null)
            purchaseStateListener.onAdsInitialized(initialized);
    }

    /** Starts the purchase flow of productId; false when billing is not connected. */
    public static boolean purchase(Activity activity, String productId) {
        // Short-circuits, so launchBillingFlow is never called without a client and a ready
        // connection.
        return billingClient != null && billingReady
                && billingClient.launchBillingFlow(activity, productId) == BillingClient.OK;
    }

    public static void refreshPurchases() {
        if (billingClient == null || !billingReady)
            return;
        boolean found = false;
        // found becomes true if any queried purchase's e() is in PRODUCTS. With no match,
        // purchased is reset to false, which clears a flag set earlier.
        for (h_2 purchase : billingClient.queryPurchases()) {
            if (PRODUCTS.contains(purchase.e()))
                found = true;
        }
        getInstance().setPurchased(found);
    }

    private static void onPurchasesUpdated(int responseCode, List<h_2> purchases) {
        // A failed or null update is ignored, leaving the purchased flag as it was.
        if (responseCode != BillingClient.OK || purchases == null)
            return;
        for (h_2 purchase : purchases) {
            // Every purchase in the list reaches the listener, even one whose e() is not in
            // PRODUCTS; only a PRODUCTS match sets purchased.
            if (PRODUCTS.contains(purchase.e()))
                getInstance().setPurchased(true);
            if (purchaseListener != null)
                purchaseListener.onPurchaseSuccess(purchase);
        }
    }

    /** Ends the billing connection and forgets the listeners, if activity is the one init was given. */
    public static void release(Activity activity) {
        // A late release from an activity that a newer init replaced does nothing, so it cannot
        // tear down the new connection.
        if (activity != PurchaseManager.activity)
            return;
        if (billingClient != null)
            billingClient.endConnection();
        billingClient = null;
        billingStarting = false;
        billingReady = false;
        adsInitialized = false;
        adsPending = false;
        purchaseStateListener = null;
        PurchaseManager.activity = null;
    }

    public boolean isAdsEnabled() {
        // Defaults to true when nothing is stored. apply() in setAdsEnabled updates the in-memory
        // value at once and writes to disk in the background.
        return preferences.getBoolean("ads_enabled", true);
    }

    public void setAdsEnabled(boolean enabled) {
        preferences.edit().putBoolean("ads_enabled", enabled).apply();
    }

    public boolean isPurchased() {
        return purchased;
    }

    private void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }
}
