// Stand-in for Google Analytics (the served AAR is an empty shell, and the service can't be had
// here): a tracker that takes the app's screens and events and sends them nowhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    Tracker() {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> params) {
    }
}
