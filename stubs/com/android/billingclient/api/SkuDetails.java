/*
 * Stand-in for Play Billing 1.x SkuDetails (not rebuilt): holds only the sku it was asked for.
 */
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
