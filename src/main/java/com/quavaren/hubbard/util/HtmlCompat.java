/*
 * Parses HTML into styled text, using the call that each Android version supports.
 */
package com.quavaren.hubbard.util;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

/**
 * Html.fromHtml on every API level; null reads as empty text.
 */
public class HtmlCompat {
    private HtmlCompat() {}

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        String source = html == null ? "" : html;
        // From API 24 on, the form with flags is used, and FROM_HTML_MODE_LEGACY keeps the parsing
        // of the older single-argument call.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY)
                : Html.fromHtml(source);
    }
}
