// A plain stand-in for the Google Mobile Ads SDK, which cannot be had here.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** SDK start: initialize reports completion on the main thread; initialize(Context, appId) records the app id. */
public class MobileAds {
    private static String appId;

    public interface OnInitializationCompleteListener {
        void onInitializationComplete();
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onInitializationComplete);
    }

    /**
     * Only stores the id; the Mobile Ads SDK also starts itself here.
     */
    public static void initialize(Context context, String appId) {
        MobileAds.appId = appId;
    }

    public static String getAppId() {
        return appId;
    }
}
