/*
 * Shows reward geolocations either as a scrolling list or as markers on a Google map, with toggle
 * buttons to switch between them. The geolocations travel in a Bundle nested inside the launching
 * intent, and createPresenter unpacks them for the presenter. Data is pushed only once the map is
 * ready: onMapReady stores the map and asks the presenter to load, and the presenter calls setData
 * to fill both the list and the map. Button clicks go through the presenter, which then calls
 * showList or showMap.
 */
package com.quavaren.hubbard.geolocation;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.hannesdorfmann.mosby3.mvp.MvpActivity;
import com.quavaren.hubbard.R;
import com.quavaren.hubbard.data.Reward;

import java.util.ArrayList;
import java.util.List;

public class GeolocationListActivity extends MvpActivity<GeolocationView, GeolocationPresenter> implements GeolocationView, View.OnClickListener, OnMapReadyCallback {
    private static final String EXTRA_LIST = "com.quavaren.hubbard.EXTRA_LIST";
    /**
     * Upper limit on zoom after fitting the markers, so that a single marker or a tight cluster
     * doesn't end up at the deepest zoom.
     */
    private static final float MAX_ZOOM = 19f;

    private GeolocationAdapter adapter;

    private Button listButton;
    private Button mapButton;

    private RecyclerView listView;
    private View mapContainer;

    private GoogleMap googleMap;
    private int mapPadding;

    /**
     * Puts the list in a Bundle and stores that Bundle as an extra under the same key the list
     * uses inside it; createPresenter reads both levels with that key. The list is copied into an
     * ArrayList because putParcelableArrayList needs one.
     */
    public static Intent createIntent(Context context, List<Reward.Geolocation> geolocations) {
        Bundle extras = new Bundle(1);
        ArrayList<Reward.Geolocation> list = new ArrayList<>(geolocations);
        extras.putParcelableArrayList(EXTRA_LIST, list);
        return new Intent(context, GeolocationListActivity.class).putExtra(EXTRA_LIST, extras);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the extra, the activity cancels and finishes and skips all of the view setup
        // below.
        if (!getIntent().hasExtra(EXTRA_LIST)) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            // Lays the content out behind the status bar; the list button's top margin is pushed
            // down later to make up for it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }

            setContentView(R.layout.activity_geolocation_list);

            findViewById(R.id.button_geolocation_close).setOnClickListener(this);

            listButton = findViewById(R.id.button_geolocation_list);
            listButton.setOnClickListener(this);
            // List mode is the starting state, matching what showList sets.
            listButton.setSelected(true);

            mapButton = findViewById(R.id.button_geolocation_map);
            mapButton.setOnClickListener(this);

            listView = findViewById(R.id.list_geolocation);
            mapContainer = findViewById(R.id.container_geolocation_map);

            // The listener removes itself before it acts, so the status-bar height is added only
            // once and not on every layout pass. For example, a 16px margin with a 24px status bar
            // becomes 40px.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && listButton != null) {
                listButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        listButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int statusBarHeight = getStatusBarHeight();
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) listButton.getLayoutParams();
                        layoutParams.topMargin += statusBarHeight;
                        listButton.setLayoutParams(layoutParams);
                    }
                });
            }

            adapter = new GeolocationAdapter();
            listView.setHasFixedSize(true);
            listView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            listView.setAdapter(adapter);

            // The horizontal margin doubles as the padding between the marker bounds and the map's
            // edges.
            mapPadding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_geolocation);
            // The map loads asynchronously, and onMapReady starts the data load.
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public GeolocationPresenter createPresenter() {
        // Reads the outer Bundle first and then the list inside it. The class loader must be set
        // so the Parcelable geolocations can be recreated.
        Bundle extras = getIntent().getBundleExtra(EXTRA_LIST);
        extras.setClassLoader(Reward.Geolocation.class.getClassLoader());
        ArrayList<Reward.Geolocation> list = extras.getParcelableArrayList(EXTRA_LIST);
        return new GeolocationPresenterImpl(list);
    }

    @Override
    public void setData(List<Reward.Geolocation> geolocations) {
        adapter.setData(geolocations);
        // The list adapter is always updated, but the map only when it is ready and the list is
        // non-null. clear removes markers left by an earlier call.
        if (googleMap != null && geolocations != null) {
            googleMap.clear();
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            for (Reward.Geolocation geolocation : geolocations) {
                googleMap.addMarker(new MarkerOptions().position(geolocation.getLocation()).title(geolocation.getLabel()).snippet(geolocation.getAddress()));
                boundsBuilder.include(geolocation.getLocation());
            }

            // newLatLngBounds fits every added marker inside the map, leaving mapPadding pixels on
            // each side.
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), mapPadding);
            googleMap.animateCamera(update, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    // Once the fit animation ends, zooms back out to MAX_ZOOM if fitting went
                    // deeper, for example with a single marker whose bounds are a single point.
                    if (googleMap.getCameraPosition().zoom > MAX_ZOOM) {
                        CameraUpdate update = CameraUpdateFactory.zoomTo(MAX_ZOOM);
                        googleMap.animateCamera(update);
                    }
                }

                @Override
                public void onCancel() {
                    // do nothing
                }
            });
        }
    }

    @Override
    public void showList() {
        listButton.setSelected(true);
        mapButton.setSelected(false);
        listView.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the hidden view laid out, so the map keeps its size
        // while it is not shown.
        mapContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showMap() {
        listButton.setSelected(false);
        mapButton.setSelected(true);
        listView.setVisibility(View.INVISIBLE);
        mapContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_geolocation_close) {
            finish();
        } else if (v.getId() == R.id.button_geolocation_list) {
            presenter.onListClick();
        } else if (v.getId() == R.id.button_geolocation_map) {
            presenter.onMapClick();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        // The location dot appears only if fine location permission is already granted; this
        // activity never asks for it.
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            // Show blue location dot
            googleMap.setMyLocationEnabled(true);
        }
        // Loading waits for the map so that setData can place the markers on the first pass.
        presenter.loadData();
    }

    private int getStatusBarHeight() {
        int statusBarHeight = 0;
        // Looks up the platform's status_bar_height dimension by name and returns 0 if the system
        // doesn't define it.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }
}
