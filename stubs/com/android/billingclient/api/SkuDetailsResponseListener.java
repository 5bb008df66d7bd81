/*
 * Stand-in for Play Billing 1.x SkuDetailsResponseListener (not rebuilt): int response codes;
 * it receives details for the skus asked, see BillingClientImpl.
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
