/*
 * Shows the URL passed under WEB_LINK_KEY in a WebView with kiosk mode on and immersive display,
 * and also calls processIncompleteCustomerCheckIns. The close button just finishes the activity,
 * returning to whichever screen opened it.
 */
package com.belnobex.loyaledge.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.belnobex.loyaledge.R;

public class SimpleWebViewActivity extends BaseActivity {

    public final static String WEB_LINK_KEY = "webLink";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_web_view);

        setKioskModeActive(true);

        setWindowVisibilityAsImmersive();

        processIncompleteCustomerCheckIns();

        String webLink = getIntent().getStringExtra(WEB_LINK_KEY);

        WebView webView = findViewById(R.id.webview);
        // A plain WebViewClient keeps link taps inside this WebView instead of handing them to a
        // browser app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(webLink);

        setPrimaryBrandingColor((Button) findViewById(R.id.webview_close));
    }

    public void closeButtonOnClick(View view) {
        finish();
    }
}
