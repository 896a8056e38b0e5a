// A plain stand-in for the Play Billing library, which cannot be had here. h_2 keeps the name the app calls.
package com.android.billingclient.api;

/** A purchase; e() is its product id. */
public class h_2 {
    private final String productId;

    public h_2(String productId) {
        this.productId = productId;
    }

    public String e() {
        return productId;
    }
}
