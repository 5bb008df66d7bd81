/*
 * Stand-in for Play Billing 1.x Purchase and Purchase.PurchasesResult (not rebuilt): a purchase
 * holds only its sku. Purchases exist only when test code has set BillingClientImpl.ownedSkus.
 */
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
