package com.soltanor.cleaner.system.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.soltanor.cleaner.system.Base.BaseFontActivity;
import com.soltanor.cleaner.system.ExpressApplication;
import com.soltanor.cleaner.system.alarm.AdManager;
import com.soltanor.cleaner.system.optimizer.lite.R;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Checks consent status, shows the consent form when it is needed, then loads an ad through
 * AdManager. The main screen is opened when the ad closes, or at once when no ad step runs
 * (premiumActive, or a consent form that fails).
 */
public class SplashScreenActivity extends BaseFontActivity implements AdManager.AdListener {
    ConsentForm consentForm;
    AdManager adManager;

    private void showConsentForm() {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://app.example/privacy_policy.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        consentForm = new ConsentForm.Builder(SplashScreenActivity.this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // The form loads asynchronously and can only be shown once loading has
                        // finished.
                        consentForm.show();
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                    }

                    @Override
                    public void onConsentFormClosed(
                            ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        sendConsentStatus(consentStatus);
                        if(!ExpressApplication.premiumActive){
                            showOrReloadAd();
                        }else{
                            openMainActivity();
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // No form, so no consent: the main screen opens without the ad step.
                        openMainActivity();
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();

        consentForm.load();
    }

    private void sendConsentStatus(ConsentStatus consentStatus) {
        Bundle extras = new Bundle();
        // The "npa" value is the ordinal as text, so it depends on the declaration order of
        // ConsentStatus.
        extras.putString("npa", "" + consentStatus.ordinal());

        AdManager.adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
    }


    /**
     * The first call creates the manager. Later calls reuse it and reload. continueOnClose makes
     * ADIsClosed open the main screen.
     */
    private void showOrReloadAd(){
        if(adManager == null){
            adManager = new AdManager(this,this);
            adManager.continueOnClose = true;
        }else{
            adManager.reloadAd();
        }
    }

    private void openMainActivity(){
        startActivity(new Intent(this,MainActivity.class));
    }

    @Override
    public void ADIsClosed(){
        // With an ad step, the main screen is opened only from here, after the ad closes.
        if(adManager.continueOnClose) openMainActivity();
    }

    @Override
    public void ADLoaded(){
        // The result of showAdd is stored in premiumActive, which gates later showOrReloadAd
        // calls.
        ExpressApplication.premiumActive = adManager.showAdd();
        findViewById(R.id.main_layout).setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.splash_screen_back, null));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {"pub-0000000000000000"};
        // The update is asynchronous. Every path to an ad runs inside these callbacks.
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                if (ConsentInformation.getInstance(getApplicationContext()).isRequestLocationInEeaOrUnknown()) {

                    // When consent is already given in the EEA, showOrReloadAd runs here and again
                    // below. The second call finds the manager and reloads. Without consent the ad
                    // step waits for the form to close.
                    if (consentStatus == ConsentStatus.PERSONALIZED || consentStatus == ConsentStatus.NON_PERSONALIZED) {
                        //Show ads based on consent status
                        sendConsentStatus(ConsentStatus.NON_PERSONALIZED);
                        if(!ExpressApplication.premiumActive){
                            showOrReloadAd();
                        }
                    } else {
                        showConsentForm();
                        return;
                    }
                }
                if(!ExpressApplication.premiumActive){
                    showOrReloadAd();
                }else{
                    openMainActivity();
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.

                if(!ExpressApplication.premiumActive){
                    // Ads are still requested when the consent status cannot be fetched.
                    showOrReloadAd();
                }else{
                    openMainActivity();
                }
            }
        });

    }
}
