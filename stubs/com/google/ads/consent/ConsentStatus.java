/*
 * Stand-in for the Consent SDK's ConsentStatus (not rebuilt): the SDK's order is kept, because
 * the caller sends ordinal() as the "npa" extra.
 */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
