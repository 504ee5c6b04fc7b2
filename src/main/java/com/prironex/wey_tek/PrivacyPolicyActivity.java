/*
 * Displays the privacy statement by loading a fixed web address into the layout's WebView each
 * time the activity is created.
 */
package com.prironex.wey_tek;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class PrivacyPolicyActivity extends Activity {

    WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policyactivity);
        web = findViewById(R.id.webView);
        web.loadUrl("https://www.vendor.example/en/privacy-statement/scale-app/");
    }
}
