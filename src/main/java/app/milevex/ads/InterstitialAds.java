/*
 * Each call creates a new interstitial, loads it with a default request and shows it from its
 * onAdLoaded callback. Nothing is kept between calls, so every call makes its own request, and a
 * failed load passes silently.
 */
package app.milevex.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/** Interstitials of the two configured providers, each shown as soon as it has loaded. */
public class InterstitialAds {

    public static void showPrimary(Activity activity) {
        show(activity, 1);
    }

    public static void showSecondary(Activity activity) {
        show(activity, 2);
    }

    private static void show(Activity activity, int provider) {
        final InterstitialAd ad = new InterstitialAd(activity);
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                ad.show();
            }
        });
        // The provider number chosen by showPrimary (1) or showSecondary (2) becomes the suffix of
        // the ad unit id.
        ad.setAdUnitId("provider-" + provider);
        ad.loadAd(new AdRequest.Builder().build());
    }
}
