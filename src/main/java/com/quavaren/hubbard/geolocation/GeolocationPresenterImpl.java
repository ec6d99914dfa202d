/*
 * Holds the geolocation list given at construction and passes each action on to the attached view.
 * loadData hands the list to setData, and the click handlers switch the view mode. Each call does
 * nothing when no view is attached.
 */
package com.quavaren.hubbard.geolocation;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;
import com.quavaren.hubbard.data.Reward;

import java.util.List;

class GeolocationPresenterImpl extends MvpBasePresenter<GeolocationView> implements GeolocationPresenter {
    private final List<Reward.Geolocation> geolocationList;

    GeolocationPresenterImpl(List<Reward.Geolocation> geolocationList) {
        // The list is kept as given and is not copied.
        this.geolocationList = geolocationList;
    }

    @Override
    public void loadData() {
        if (isViewAttached()) {
            getView().setData(geolocationList);
        }
    }

    @Override
    public void onListClick() {
        if (isViewAttached()) {
            getView().showList();
        }
    }

    @Override
    public void onMapClick() {
        if (isViewAttached()) {
            getView().showMap();
        }
    }
}
