/*
 * Loads the URL from its intent into a WebView with JavaScript and DOM storage enabled, and shows
 * each page's title in the navigation bar. Both the navigation back icon and the system Back go
 * through onBackPressed, which walks back through the page history before closing. The WebView is
 * destroyed along with the activity.
 */
package com.lorrato.mgbottle.ui.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.ui.base.BaseActivity;

/**
 * Shows one web page (the agreement, the privacy policy, help, an ad's page); the title is the
 * page's own. Links open in the same view, and Back steps back through them before closing.
 */
public class CommonWebActivity extends BaseActivity {
    private static final String KEY_URL = "key_url";
    private WebView webView;

    public static Intent createIntent(Context context, String url) {
        Intent intent = new Intent(context, CommonWebActivity.class);
        intent.putExtra(KEY_URL, url);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_web);
        initNavigationBar();
        // Routing the nav icon through onBackPressed gives it the same step-back behaviour as the
        // system Back.
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps links loading in this view instead of handing them to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                tvNavTitle.setText(title);
            }
        });

        String url = getIntent().getStringExtra(KEY_URL);
        // With a null or empty URL nothing is loaded and the page stays blank.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Destroyed before super.onDestroy so the WebView's resources are released while the
        // activity still exists.
        webView.destroy();
        super.onDestroy();
    }
}
