package com.soltanor.cleaner.system.alarm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.soltanor.cleaner.system.ExpressApplication;

/**
 * Loads one interstitial for the screen or service that owns it and reports back through
 * AdListener. ADIsClosed is the owner's cue to go on: it comes when a shown ad is closed, and when
 * there is no ad to show (failed load, or premium bought) once the owner has asked to go on, by
 * completed() or continueOnClose. A failed load alone never calls it.
 */
public class AdManager {
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    public interface AdListener {
        void ADIsClosed();

        void ADLoaded();
    }

    public enum AdState {
        Loading, Loaded, Showing, NoAd
    }

    /**
     * Set by completed(): the owner's job is done and waits for the ad step.
     */
    public boolean isCompleted;
    /**
     * Set by an owner that goes on after the ad step without calling completed().
     */
    public boolean continueOnClose;
    public long cleanedSize;
    public int cleanedCount;
    /**
     * The request every load sends; the splash replaces it with one that carries the consent status.
     */
    public static AdRequest adRequest = new AdRequest.Builder().build();

    private AdListener listener;
    private InterstitialAd interstitialAd;
    private AdState state;
    private Handler handler = new Handler(Looper.getMainLooper());

    public AdManager(Context context, AdListener listener) {
        this.listener = listener;
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(AD_UNIT_ID);
        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                state = AdState.Loaded;
                AdManager.this.listener.ADLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                noAd();
            }

            @Override
            public void onAdClosed() {
                state = AdState.NoAd;
                AdManager.this.listener.ADIsClosed();
            }
        });
        loadAd();
    }

    private void loadAd() {
        state = AdState.Loading;
        if (ExpressApplication.premiumPurchased) {
            // No request. The no-ad outcome still comes later on the main thread, as a failed
            // load does, so an owner can set its flags after the constructor returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    noAd();
                }
            });
            return;
        }
        interstitialAd.loadAd(adRequest);
    }

    private void noAd() {
        state = AdState.NoAd;
        if (isCompleted || continueOnClose) {
            listener.ADIsClosed();
        }
    }

    /**
     * Marks the owner's job done. A loaded ad is shown now; with no ad ADIsClosed follows at once;
     * while a load is running, or an ad is on screen, its outcome goes on.
     */
    public void completed() {
        isCompleted = true;
        if (state == AdState.Loading || state == AdState.Showing) {
            return;
        }
        if (!showAdd()) {
            listener.ADIsClosed();
        }
    }

    /**
     * Shows the loaded ad. Returns false, showing nothing, when none is loaded.
     */
    public boolean showAdd() {
        if (state == AdState.Loaded && interstitialAd.isLoaded()) {
            state = AdState.Showing;
            interstitialAd.show();
            return true;
        }
        return false;
    }

    /**
     * Requests a fresh ad, unless a load is already running or an ad is on screen.
     */
    public void reloadAd() {
        if (state == AdState.Loading || state == AdState.Showing) {
            return;
        }
        loadAd();
    }
}
