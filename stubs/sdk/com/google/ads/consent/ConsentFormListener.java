// A plain stand-in for the Google consent SDK, which cannot be had here.
package com.google.ads.consent;

/** Callbacks of a ConsentForm: loaded, opened, closed with the user's choice, or failed. */
public abstract class ConsentFormListener {
    public void onConsentFormLoaded() {
    }

    public void onConsentFormOpened() {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }

    public void onConsentFormError(String errorDescription) {
    }
}
