/*
 * Stand-in for the Consent SDK's ConsentInfoUpdateListener (not rebuilt): with this stand-in
 * only onFailedToUpdateConsentInfo is called (see ConsentInformation).
 */
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
