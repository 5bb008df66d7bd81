/*
 * Stand-in for Play Billing 1.x PurchasesUpdatedListener (not rebuilt): int response codes;
 * it receives the end of a launched purchase flow, see BillingClientImpl.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
