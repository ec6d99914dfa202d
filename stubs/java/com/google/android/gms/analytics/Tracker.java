// Stand-in for Google Analytics (the served AAR is an empty shell): keeps the hits it is sent,
// with the screen name set at the time, and drops them while the app has opted out.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final String trackingId;
    private final List<Map<String, String>> hits = new ArrayList<>();
    private String screenName;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        if (!analytics.getAppOptOut()) {
            Map<String, String> hit = new HashMap<>(params);
            hit.put("&tid", trackingId);
            if (screenName != null) {
                hit.put("&cd", screenName);
            }
            hits.add(hit);
        }
    }

    /** The hits kept so far, oldest first. */
    public List<Map<String, String>> getHits() {
        return hits;
    }
}
