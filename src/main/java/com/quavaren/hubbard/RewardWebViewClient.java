/*
 * Sends every link that a reward page's WebView would follow to its RewardFragment instead of
 * loading it in place. Both overrides pass the URL to showWebsiteExternal and return true.
 */
package com.quavaren.hubbard;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class RewardWebViewClient extends WebViewClient {
    /**
     * Set once in the constructor. Every intercepted URL is handed to this fragment.
     */
    final RewardFragment fragment;

    RewardWebViewClient(RewardFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * No link loads inside the WebView. The URL goes to the fragment, and returning true stops the
     * WebView from loading it itself.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        fragment.showWebsiteExternal(url);
        return true;
    }

    /**
     * This request-based overload is used from API 24; the String overload covers older devices,
     * so keep both in step.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        fragment.showWebsiteExternal(request.getUrl().toString());
        return true;
    }
}
