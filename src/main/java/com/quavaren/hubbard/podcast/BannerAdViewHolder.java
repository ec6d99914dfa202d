/*
 * Builds a fixed-size banner ad inside the item's FrameLayout and requests an ad as soon as the
 * holder is created, so each holder loads its ad once. The adapter then pauses and resumes the ad
 * as the row is recycled and rebound.
 */
package com.quavaren.hubbard.podcast;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.quavaren.hubbard.R;

class BannerAdViewHolder extends RecyclerView.ViewHolder {
    /**
     * Exposed so the adapter can pause the ad on recycle and resume it on bind.
     */
    final PublisherAdView ad;

    BannerAdViewHolder(View itemView, String dfpAdUnit, int bannerAdWidth, int bannerAdHeight) {
        super(itemView);
        ad = new PublisherAdView(itemView.getContext());
        ad.setId(R.id.bannerAdView);
        ad.setAdSizes(AdSize.BANNER);
        ad.setAdUnitId(dfpAdUnit);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(bannerAdWidth, bannerAdHeight, Gravity.CENTER);
        // The inflated item view must be a FrameLayout for this cast to succeed; the ad is centred
        // at the given size.
        FrameLayout container = (FrameLayout) itemView;
        container.addView(ad, lp);

        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
        ad.loadAd(adRequest);
    }
}
