/*
 * Actions the geolocation screen forwards to its presenter: the first data load and the two
 * view-mode toggles.
 */
package com.quavaren.hubbard.geolocation;

import com.hannesdorfmann.mosby3.mvp.MvpPresenter;

interface GeolocationPresenter extends MvpPresenter<GeolocationView> {
    void loadData();

    void onListClick();

    void onMapClick();
}
