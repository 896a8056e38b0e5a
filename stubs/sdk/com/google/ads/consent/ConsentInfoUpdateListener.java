// A plain stand-in for the Google consent SDK, which cannot be had here. Members keep the names the app calls.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void a(ConsentStatus consentStatus);

    void a(String errorDescription);
}
