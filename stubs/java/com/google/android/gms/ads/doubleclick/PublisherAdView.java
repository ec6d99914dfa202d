// Stand-in for Play-services ads (not served): a plain view that shows an "Ad" placeholder with its
// ad unit and loads no ad.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;

public final class PublisherAdView extends TextView {
    private String adUnitId;

    public PublisherAdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
    }

    public void setAdSizes(AdSize... adSizes) {
        // Sets the first size's numbers as pixels; the Mobile Ads SDK treats AdSize dimensions as
        // dp.
        setMinimumWidth(adSizes[0].getWidth());
        setMinimumHeight(adSizes[0].getHeight());
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(PublisherAdRequest request) {
        setText("Ad " + adUnitId);
    }

    /** Nothing plays, so there is nothing to pause. */
    public void pause() {
    }

    public void resume() {
    }
}
