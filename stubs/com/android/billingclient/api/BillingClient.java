/*
 * Stand-in for Play Billing 1.x BillingClient (not rebuilt): the API with int response codes.
 * build() returns BillingClientImpl, which answers unpaid (see there).
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

public abstract class BillingClient {
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener);

    public abstract int launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract Purchase.PurchasesResult queryPurchases(String skuType);

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClientImpl(listener);
        }
    }
}
