/*
 * Stand-in for Play Billing 1.x BillingClientStateListener (not rebuilt): int response codes;
 * setup always finishes with OK (0), see BillingClientImpl.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
