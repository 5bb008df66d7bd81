/*
 * Stand-in for the Consent SDK's ConsentFormListener (not rebuilt): the form callbacks, empty
 * unless overridden. With this stand-in only onConsentFormError is called (see ConsentForm).
 */
package com.google.ads.consent;

public abstract class ConsentFormListener {
    public void onConsentFormLoaded() {
    }

    public void onConsentFormOpened() {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }

    public void onConsentFormError(String reason) {
    }
}
