// A plain stand-in for the Google consent SDK, which cannot be had here.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The stored consent status, and whether the device's country is in the consent region (EEA, UK, CH). */
public class ConsentInformation {
    private static final List<String> REGION = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI",
            "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES",
            "SE", "IS", "LI", "NO", "GB", "CH");
    private static ConsentInformation instance;
    private final SharedPreferences preferences;

    private ConsentInformation(Context context) {
        preferences = context.getSharedPreferences("consent_sdk", Context.MODE_PRIVATE);
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null)
            instance = new ConsentInformation(context.getApplicationContext());
        return instance;
    }

    /** True when the device's country is in the region, or unknown (no country set). */
    public boolean isRequestLocationInEeaOrUnknown() {
        // Decided from the default locale here; the consent SDK takes this from the answer to its
        // consent info update request.
        String country = Locale.getDefault().getCountry();
        return country.isEmpty() || REGION.contains(country.toUpperCase(Locale.ROOT));
    }

    /** Answers the stored status on the main thread; fails when no publisher id is given. */
    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        boolean valid = publisherIds != null && publisherIds.length > 0;
        if (valid) {
            for (String id : publisherIds) {
                if (id == null || id.trim().isEmpty())
                    valid = false;
            }
        }
        final boolean ok = valid;
        // No network request is made here; the consent SDK fetches this information from Google's
        // servers.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ok)
                listener.onConsentInfoUpdated(getConsentStatus());
            else
                listener.onFailedToUpdateConsentInfo("No publisher id");
        });
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(preferences.getString("status", ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus status) {
        preferences.edit().putString("status", status.name()).apply();
    }
}
