/*
 * Hosts a WebView page with JavaScript enabled, opened on the URL in EXTRA_URL. The toolbar shows
 * the page title as the chrome client receives it and closes the activity from its navigation
 * icon. The back and forward buttons and the system back key walk the WebView's history. The
 * capture URL, return key and ExternalUrlChecker are kept in package-private fields, and the
 * WebViewClient and layout listener are both given this activity.
 */
package com.quavaren.hubbard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.quavaren.hubbard.util.ExternalUrlChecker;

/**
 * The in-app browser: a page with its title, progress, back and forward. Links to the hosts of
 * ExternalUrlChecker, mail, phone numbers, intents and media go out to other apps. Given a capture
 * URL, loading it ends the page and hands the URL back under the return key.
 */
public class WebActivity extends AppCompatActivity {
    static final String TAG = WebActivity.class.getSimpleName();

    /**
     * Keys of the intent extras read in onCreate. createIntent sets only EXTRA_URL, so the capture
     * URL and return key are null for intents it builds.
     */
    public static final String EXTRA_URL = "com.quavaren.hubbard.EXTRA_URL";
    public static final String EXTRA_CAPTURE_URL = "com.quavaren.hubbard.EXTRA_CAPTURE_URL";
    public static final String EXTRA_RETURN_VALUE_KEY = "com.quavaren.hubbard.EXTRA_RETURN_VALUE_KEY";

    Toolbar _toolbar;
    View _progress;
    View _previousButton;
    View _nextButton;
    String _captureUrl;
    String _returnValueKey;
    ExternalUrlChecker _externalUrlChecker;

    private WebView _webView;

    public static Intent createIntent(Context context, String url) {
        return new Intent(context, WebActivity.class).putExtra(EXTRA_URL, url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drawn behind the status bar; the toolbar moves down by its height once laid out.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setContentView(R.layout.activity_web);
        _toolbar = findViewById(R.id.toolbar_web);
        _toolbar.setNavigationOnClickListener(v -> finish());
        _toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new StatusBarInsetListener(this));
        _progress = findViewById(R.id.progress_web);
        _previousButton = findViewById(R.id.button_web_previous);
        _nextButton = findViewById(R.id.button_web_next);
        _captureUrl = getIntent().getStringExtra(EXTRA_CAPTURE_URL);
        _returnValueKey = getIntent().getStringExtra(EXTRA_RETURN_VALUE_KEY);
        _externalUrlChecker = new ExternalUrlChecker(this);

        _webView = findViewById(R.id.web_page);
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.setWebViewClient(new WebActivityWebViewClient(this));
        _webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                _toolbar.setTitle(title);
            }
        });
        _previousButton.setOnClickListener(v -> _webView.goBack());
        _nextButton.setOnClickListener(v -> _webView.goForward());
        // Loaded last, after both clients are set, so the first page already goes through them.
        _webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    public void onBackPressed() {
        // Back steps through page history first and leaves the activity only when there is no
        // history left.
        if (_webView.canGoBack()) {
            _webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The platform's status_bar_height dimen, or 0 where there is none.
     */
    int getStatusBarHeight() {
        // getIdentifier returns 0 when no such resource exists, which the check below turns into a
        // height of 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Lower case without parameters, e.g. "Audio/MPEG; rate=44100" gives "audio/mpeg".
     */
    static String normalizeMimeType(String type) {
        // Delegates to Intent.normalizeMimeType, which returns null for a null type.
        return Intent.normalizeMimeType(type);
    }
}
