// A plain stand-in for the Google consent SDK, which cannot be had here. Members keep the names the app calls.
package com.google.ads.consent;

/** Callbacks of a ConsentForm: loaded, opened, closed with the user's choice, or failed. */
public abstract class ConsentFormListener {
    public void a() {
    }

    public void b() {
    }

    public void a(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }

    public void a(String errorDescription) {
    }
}
