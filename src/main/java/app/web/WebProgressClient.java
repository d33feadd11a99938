/*
 * Mirrors WebView load progress, from 0 to 100, onto the activity's progressBar and hides the bar
 * when loading reaches 100.
 */
package app.web;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import io.candy.api.web.WebActivity;

public class WebProgressClient extends WebChromeClient {

    public final WebActivity activity;

    public WebProgressClient(WebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView webView, int newProgress) {
        activity.progressBar.setProgress(newProgress);
        // Only exactly 100 hides the bar. Nothing in this method makes it visible again for a
        // later page load.
        if (newProgress == 100) {
            activity.progressBar.setVisibility(View.GONE);
        }
        super.onProgressChanged(webView, newProgress);
    }
}
