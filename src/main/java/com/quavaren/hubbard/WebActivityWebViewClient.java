/*
 * Decides, for each link the activity's WebView tries to follow, whether to load it in place or
 * send it elsewhere, and updates the activity's progress indicator and back/forward buttons as
 * pages start and finish. shouldOverrideUrlLoading tests the url in a fixed order: the capture
 * prefix, mailto:, tel:, intent:, the activity's external-url check, then audio or video
 * extensions. Returning true consumes the url, and unmatched urls fall through to the default
 * WebViewClient behaviour. The activity's package-visible fields are read directly, so they need
 * to be initialized before the first page loads.
 */
package com.quavaren.hubbard;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URISyntaxException;

class WebActivityWebViewClient extends WebViewClient {
    final WebActivity activity;

    WebActivityWebViewClient(WebActivity activity) {
        this.activity = activity;
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        activity._progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity._progress.clearAnimation();
        activity._progress.setVisibility(View.GONE);
        // The back/forward history includes the finished page by now, so the buttons reflect where
        // the user can actually navigate.
        activity._previousButton.setEnabled(view.canGoBack());
        activity._nextButton.setEnabled(view.canGoForward());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // if a 'capture url' was specified, a request matching it finishes this activity
        // and hands the url back to the calling activity
        if (activity._captureUrl != null) {
            // This is a prefix match, so any path or query after the capture url still counts. The
            // full url becomes the result extra only when a return key is set.
            if (url.startsWith(activity._captureUrl)) {
                if (activity._returnValueKey != null) {
                    Intent data = new Intent();
                    data.putExtra(activity._returnValueKey, url);
                    activity.setResult(Activity.RESULT_OK, data);
                } else {
                    activity.setResult(Activity.RESULT_OK);
                }
                activity.finish();
                // Returning true keeps the WebView from loading the captured url while the
                // activity finishes.
                return true;
            }
        }

        if (MailTo.isMailTo(url)) {
            MailTo mailTo = MailTo.parse(url);
            Intent intent = new Intent(Intent.ACTION_SEND);
            // MailTo fields can be null, so To and Cc are added only when present. Each is wrapped
            // in a one-element array because EXTRA_EMAIL and EXTRA_CC take string arrays.
            if (mailTo.getTo() != null) {
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
            }
            intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
            intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
            if (mailTo.getCc() != null) {
                intent.putExtra(Intent.EXTRA_CC, new String[]{mailTo.getCc()});
            }
            // The rfc822 type limits ACTION_SEND to apps that handle email messages.
            intent.setType("message/rfc822");
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            }
            // The link is consumed even when no app can take it, so the WebView never tries to
            // load a mailto: url as a page.
            return true;
        }

        if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            }
            return true;

        }

        if (url.startsWith("intent:")) {
            try {
                Intent intent =
                        Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                if (intent != null) {
                    // Loading stops first so the WebView does not also try to open the intent: url
                    // itself.
                    view.stopLoading();

                    // Adding BROWSABLE and clearing the component and selector restrict the parsed
                    // intent to activities that accept links from a browser, instead of one named
                    // inside the url.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        intent.setSelector(null);
                    }

                    PackageManager packageManager = activity.getPackageManager();
                    ResolveInfo info = packageManager.resolveActivity(intent,
                            PackageManager.MATCH_DEFAULT_ONLY);
                    if (info != null) {
                        activity.startActivity(intent);
                        return true;
                    } else if (intent.hasExtra("browser_fallback_url")) {
                        String fallbackUrl =
                                intent.getStringExtra("browser_fallback_url");
                        // Only a web page is loaded as the fallback, never a script or a local file.
                        if (URLUtil.isNetworkUrl(fallbackUrl)) {
                            view.loadUrl(fallbackUrl);
                        }
                        return true;
                    }
                }
            } catch (URISyntaxException e) {
                Log.w(WebActivity.TAG, "Failed to resolve " + url, e);
            }
            // Parse failures, null intents and unresolved intents without a fallback are all still
            // consumed.
            return true;
        }

        // An external url leaves the WebView only if some app resolves it; otherwise it continues
        // to the media check and then to the default loading.
        if (activity._externalUrlChecker.isExternal(url)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
                return true;
            }
        }

        MimeTypeMap mmp = MimeTypeMap.getSingleton();
        // The type is guessed from the url's extension alone; for example, a path ending in .mp3
        // gives audio/mpeg. A url with no known extension gives null and skips this branch.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String mimeType = mmp.getMimeTypeFromExtension(extension);
        if (mimeType != null && (mimeType.startsWith("audio/") || mimeType.startsWith("video/"))) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), WebActivity.normalizeMimeType(mimeType));
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            }
            // If you can't resolve an intent for the media type, consume it.
            return true;
        }

        // The default lets the WebView load the url itself.
        return super.shouldOverrideUrlLoading(view, url);
    }
}
