/*
 * Shows the privacy policy page bundled in the app's assets inside a WebView, with JavaScript and
 * built-in zoom controls turned on. The layout and the toolbar title come from the two overrides.
 */
package com.soltanor.cleaner.system.Activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soltanor.cleaner.system.Base.BaseToolbarActivity;
import com.soltanor.cleaner.system.optimizer.lite.R;

public class PrivacyPolicyActivity extends BaseToolbarActivity {

    WebView webView;

    @Override
    public int getLayoutId() {
        return R.layout.activity_privacy_policy;
    }

    @Override
    public String getToolbarText() {
        return this.getString(R.string.privacy_policy);
    }


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = (WebView) findViewById(R.id.policy_web);
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new PolicyWebViewClient());
        webView.loadUrl("file:///android_asset/PrivacyPolicy.html");


    }

    /**
     * Passes every URL to the default WebViewClient decision; because a client is set, links load
     * inside this WebView and are not handed to another app.
     */
    private class PolicyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
