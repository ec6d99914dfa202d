/*
 * Operations the presenter calls on the geolocation screen: supply the locations, and switch
 * between list and map modes.
 */
package com.quavaren.hubbard.geolocation;

import com.hannesdorfmann.mosby3.mvp.MvpView;
import com.quavaren.hubbard.data.Reward;

import java.util.List;

interface GeolocationView extends MvpView {
    void setData(List<Reward.Geolocation> geolocations);

    void showList();

    void showMap();
}
