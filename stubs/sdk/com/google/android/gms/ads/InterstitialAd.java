// A plain stand-in for the Google Mobile Ads SDK, which cannot be had here.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** A full-screen ad: loading reports onAdLoaded() on the main thread; showing a loaded ad counts it in getShownCount(). */
public class InterstitialAd {
    private static int shownCount;
    private AdListener listener;
    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        if (adUnitId == null)
            throw new IllegalStateException("The ad unit ID must be set on InterstitialAd before loadAd is called.");
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = true;
            if (listener != null)
                listener.onAdLoaded();
        });
    }

    /**
     * Nothing is displayed here, and loading always succeeds; the Mobile Ads SDK opens a
     * full-screen ad and can fail to load.
     */
    public void show() {
        if (!loaded)
            return;
        loaded = false;
        shownCount++;
    }

    public static int getShownCount() {
        return shownCount;
    }
}
