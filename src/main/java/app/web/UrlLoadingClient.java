/*
 * Keeps every navigation in the same WebView: the view itself loads each requested URL, and
 * returning true tells WebView the client handled it.
 */
package app.web;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.candy.api.web.WebActivity;

public class UrlLoadingClient extends WebViewClient {

    public UrlLoadingClient(WebActivity activity) {

    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}
