/*
 * Sets up app-wide services at startup and tracks the one-time purchase that removes ads. The
 * stored premium flag is read first, then the ads, analytics and crash reporting SDKs start, and a
 * billing client is built with this class as its purchase listener. Existing purchases of the
 * premium SKU set and persist the flag. A billing connection is then opened to fetch the SKU
 * details that buyPremiumNoAds needs before it can start a purchase, and purchase updates from
 * that flow persist the flag the same way.
 */
package com.soltanor.cleaner.system;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import io.fabric.sdk.android.Fabric;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.MobileAds;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import java.util.ArrayList;
import java.util.List;

public class ExpressApplication extends Application implements PurchasesUpdatedListener {
    public static boolean premiumActive;
    /**
     * Mirrors the value stored under the premium SKU key in ExpressAndroidPrefs.
     */
    public static boolean premiumPurchased;
    private static String premiumSku = "premium_disable_ads";
    /**
     * Filled in asynchronously by loadSkuDetails; null until the billing query returns a matching
     * product.
     */
    SkuDetails skuDetails;
    SharedPreferences prefs;
    private BillingClient billingClient;

    static String getPremiumSku() {
        return premiumSku;
    }

    /**
     * Updates the static flag and commits it under a key equal to the SKU name, the same key
     * onCreate reads at startup.
     */
    private void savePremiumState(boolean state) {
        premiumPurchased = state;
        prefs = getSharedPreferences("ExpressAndroidPrefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(premiumSku, premiumPurchased);
        editor.commit();
    }

    /**
     * After a successful setup (response code 0 means OK in this billing library), queries details
     * for the single in-app SKU and keeps the entry whose SKU matches.
     */
    private void loadSkuDetails() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                if (billingResponseCode == 0) {
                    List<String> skuList = new ArrayList<>();
                    skuList.add(getPremiumSku());
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType("inapp");
                    billingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                                    if (responseCode == 0 && skuDetailsList != null) {
                                        for (SkuDetails skuDetails : skuDetailsList) {
                                            String sku = skuDetails.getSku();
                                            if (getPremiumSku().equals(sku)) {
                                                ExpressApplication.this.skuDetails = skuDetails;
                                            }
                                        }
                                    }
                                }
                            });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * Does nothing until SKU details have arrived, or once premium is already owned; the result of
     * the flow arrives later through onPurchasesUpdated.
     */
    public void buyPremiumNoAds(Activity activity) {
        if (skuDetails != null && !premiumPurchased) {
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
            billingClient.launchBillingFlow(activity, flowParams);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("ExpressAndroidPrefs",
                Context.MODE_PRIVATE);
        // Restores the last saved purchase state so it is known before billing answers.
        premiumPurchased = prefs.getBoolean(premiumSku, false);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY").build();
// Initializing the AppMetrica SDK.
        YandexMetrica.activate(getApplicationContext(), config);
// Automatic tracking of user activity.
        YandexMetrica.enableActivityAutoTracking(this);
        Fabric.with(this, new Crashlytics());
        billingClient = BillingClient.newBuilder(this).setListener(this).build();

        // Reads purchases the billing client already holds; any one matching the premium SKU marks
        // premium as owned.
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases("inapp");
        if (purchasesResult.getPurchasesList() != null) {
            for (Purchase purchase : purchasesResult.getPurchasesList()) {
                if (premiumSku.equals(purchase.getSku())) {
                    savePremiumState(true);
                }
            }
        }
        loadSkuDetails();
    }

    @Override
    public void onPurchasesUpdated(int responseCode,
                                   List<Purchase> purchases) {
        // Only successful updates with a purchase list are handled; any purchase of the premium
        // SKU persists the owned state.
        if (responseCode == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getSku().equals(premiumSku)) {
                    savePremiumState(true);
                }
            }
        }
    }

}
