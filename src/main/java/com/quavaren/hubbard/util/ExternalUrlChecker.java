package com.quavaren.hubbard.util;

import android.content.Context;
import android.net.Uri;

import com.quavaren.hubbard.R;

/**
 * Utility class that checks whether a URL's host is one of the hosts listed in the
 * external_hosts array resource.
 */
public class ExternalUrlChecker {
    private final String[] externalHosts;

    public ExternalUrlChecker(Context context) {
        externalHosts = context.getResources().getStringArray(R.array.external_hosts);
    }

    public boolean isExternal(String url) {
        return isExternal(Uri.parse(url));
    }

    /**
     * Case-insensitive exact match, so subdomains do not match. A URL without a host never
     * matches.
     */
    public boolean isExternal(Uri url) {
        for (String host : externalHosts) {
            if (host.equalsIgnoreCase(url.getHost())) {
                return true;
            }
        }
        return false;
    }
}
