/*
 * Shows one web page. The title and address come from the launching intent, the WebView loads the
 * address in initViews, and the view is destroyed with the activity.
 */
package io.candy.api.web;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ui.base.BaseActivity;
import app.web.UrlLoadingClient;
import app.web.WebProgressClient;

import co.musjoy.vidomix.pro.R;

/**
 * Shows one web page under a title; links open in the same page and the bar follows the load.
 */
public class WebActivity extends BaseActivity {

    public TextView titleText;
    public ProgressBar progressBar;
    public WebView webView;

    /**
     * Builds the launch intent. initViews reads the "title" and "url" extras back, so the keys
     * must match there.
     */
    public static Intent newIntent(Context context, String title, String url) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        return intent;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_web;
    }

    @Override
    public void initViews() {
        findViewById(R.id.btn_back).setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.text_title);
        titleText.setText(getIntent().getStringExtra("title"));
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webView = (WebView) findViewById(R.id.web_view);
        // Two clients split the work: one handles link navigation and the other receives load
        // progress. Both are given this activity.
        webView.setWebViewClient(new UrlLoadingClient(this));
        webView.setWebChromeClient(new WebProgressClient(this));
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onViewClick(int viewId) {
        if (viewId == R.id.btn_back) {
            onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        // Relies on initViews having assigned webView. The view is destroyed before the base
        // class's own teardown.
        webView.destroy();
        super.onDestroy();
    }
}
