/*
 * Stand-in for Play Billing 1.x's client implementation (not rebuilt). It answers unpaid:
 * setup finishes with OK (0), details come back for the skus asked, queryPurchases gives an
 * empty list, and a launched purchase flow ends in onPurchasesUpdated(BILLING_UNAVAILABLE, null).
 * Callbacks come later on the main thread, as the library posts them; queryPurchases answers at
 * once. Only test code in this package can make it paid, through ownedSkus: a sku held there is
 * returned by queryPurchases, and a flow launched for it ends in onPurchasesUpdated(0, [purchase]).
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class BillingClientImpl extends BillingClient {
    static final int OK = 0;
    static final int BILLING_UNAVAILABLE = 3;

    /** Skus the user owns; empty unless a test in this package adds to it. */
    static final List<String> ownedSkus = new ArrayList<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    BillingClientImpl(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    @Override
    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(OK);
            }
        });
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> skuDetailsList = new ArrayList<>();
        for (String sku : params.skusList) {
            skuDetailsList.add(new SkuDetails(sku));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(OK, skuDetailsList);
            }
        });
    }

    @Override
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String sku = params.skuDetails.getSku();
        final int responseCode = ownedSkus.contains(sku) ? OK : BILLING_UNAVAILABLE;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (responseCode == OK) {
                    purchasesUpdatedListener.onPurchasesUpdated(OK,
                            Collections.singletonList(new Purchase(sku)));
                } else {
                    purchasesUpdatedListener.onPurchasesUpdated(responseCode, null);
                }
            }
        });
        return responseCode;
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        for (String sku : ownedSkus) {
            purchases.add(new Purchase(sku));
        }
        return new Purchase.PurchasesResult(purchases);
    }
}
