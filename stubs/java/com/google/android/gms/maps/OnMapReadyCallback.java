// Stand-in for the map of Google Play services, which the device here has not.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
