// A plain stand-in for the Google Mobile Ads SDK, which cannot be had here.
package com.google.android.gms.ads;

/** Ad events; onAdLoaded() is called when an ad has loaded. */
public class AdListener {
    /**
     * The Mobile Ads SDK's AdListener also has failure, open and close callbacks, which are absent
     * here.
     */
    public void onAdLoaded() {
    }
}
