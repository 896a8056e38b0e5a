// A plain stand-in for the Play Billing library, which cannot be had here. h_2 keeps the name the app calls.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The billing client as an unpaid user meets it: no purchase is found and every purchase flow ends
 * unpaid (USER_CANCELED). Only completePurchase, a test's own call, grants a purchase.
 */
public class BillingClient {
    public static final int SERVICE_DISCONNECTED = -1;
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    private static final List<h_2> owned = new ArrayList<>();
    private static final List<BillingClient> connected = new ArrayList<>();
    private static String lastFlowProductId;
    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface PurchasesUpdatedListener {
        void onPurchasesUpdated(int responseCode, List<h_2> purchases);
    }

    public interface BillingClientStateListener {
        void onBillingSetupFinished(int responseCode);
    }

    public BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        if (!connected.contains(this))
            connected.add(this);
        // Setup always reports OK here; the Play Billing library can also report that the billing
        // service is unavailable.
        handler.post(() -> stateListener.onBillingSetupFinished(OK));
    }

    public void endConnection() {
        connected.remove(this);
    }

    public List<h_2> queryPurchases() {
        return new ArrayList<>(owned);
    }

    public int launchBillingFlow(Activity activity, String productId) {
        if (!connected.contains(this))
            return SERVICE_DISCONNECTED;
        lastFlowProductId = productId;
        // Unlike the Play Billing library, no Google Play purchase screen opens here; the cancel
        // is only posted to the listener on the main looper.
        handler.post(() -> listener.onPurchasesUpdated(USER_CANCELED, null));
        return OK;
    }

    /** Test hook: the product id of the last purchase flow started. */
    public static String getLastFlowProductId() {
        return lastFlowProductId;
    }

    /** Test hook: completes a purchase of productId and reports it to every connected client. */
    public static h_2 completePurchase(String productId) {
        h_2 purchase = new h_2(productId);
        owned.add(purchase);
        for (BillingClient client : new ArrayList<>(connected)) {
            client.listener.onPurchasesUpdated(OK, Collections.singletonList(purchase));
        }
        return purchase;
    }

    /** Test hook: forgets every purchase and connection. */
    public static void reset() {
        owned.clear();
        connected.clear();
        lastFlowProductId = null;
    }
}
