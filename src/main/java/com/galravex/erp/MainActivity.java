/*
 * Capacitor activity that registers an AppBridge on its bridge WebView.
 */
package com.galravex.erp;

import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = getBridge().getWebView();
        // Page scripts call it as ShieldAndroid, and it takes effect from the next page load.
        web.addJavascriptInterface(new AppBridge(this, web), "ShieldAndroid");
    }
}
