// A plain stand-in for the Google Mobile Ads SDK, which cannot be had here. Members keep the names the app calls.
package com.google.android.gms.ads;

/** Ad events; d() is called when an ad has loaded. */
public class AdListener {
    public void d() {
    }
}
