// Stand-in for the map of Google Play services, which the device here has not: the plain map has no
// toolbar to show.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setMapToolbarEnabled(boolean enabled) {
    }
}
