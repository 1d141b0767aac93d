/*
 * Shows the privacy policy page bundled in the app's assets in a WebView inside the swipe-to-close
 * frame, and the title bar's left button acts as back.
 */
package com.velvovia.vpn.app;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import free.vpn.unblock.proxy.vpnmaster.R;

public class PrivacyPolicyActivity extends HorizontalActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_privacy_policy);

        TextView headerTv = (TextView) findViewById(R.id.textview_common_title);
        headerTv.setText(R.string.privacy_policy);

        findViewById(R.id.title_left_layout).setOnClickListener(backClickListener);

        webView = (WebView) findViewById(R.id.privacy_policy_webview);
        // A software layer makes the WebView draw without hardware acceleration.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        configureWebView();
    }

    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        // Overview mode with a wide viewport fits the page to the screen width, and the
        // single-column layout wraps text to that width.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setTextSize(WebSettings.TextSize.LARGEST);
        settings.setJavaScriptEnabled(true);
        settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webView.setBackgroundColor(Color.TRANSPARENT);

        // The page loads from the app's bundled assets, so no network is needed.
        webView.loadUrl("file:///android_asset/privacy/privacy_policy.html");
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Back goes through HorizontalActivity, so the page slides out before the activity
            // finishes.
            onBackPressed();
        }
    };
}
