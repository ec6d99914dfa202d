/*
 * Feeds a RecyclerView with geolocation rows, showing each row's label and address in a holder
 * inflated from the item layout. The adapter keeps its own copy of the list passed to setData, so
 * changes to the caller's list don't reach the rows until setData runs again.
 */
package com.quavaren.hubbard.geolocation;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.quavaren.hubbard.R;
import com.quavaren.hubbard.data.Reward;

import java.util.ArrayList;
import java.util.List;

class GeolocationAdapter extends RecyclerView.Adapter<GeolocationHolder> {
    private List<Reward.Geolocation> items;

    @Override
    public GeolocationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GeolocationHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_geolocation, parent, false));
    }

    @Override
    public void onBindViewHolder(GeolocationHolder holder, int position) {
        Reward.Geolocation geolocation = items.get(position);
        holder.label.setText(geolocation.getLabel());
        holder.address.setText(geolocation.getAddress());
    }

    @Override
    public int getItemCount() {
        // Until the first non-null setData, items is null and the list shows no rows.
        return items != null ?
                items.size() :
                0;
    }

    /**
     * The first non-null call creates the copy. Later calls clear and refill that same list, so
     * passing null empties it instead of setting it back to null.
     */
    void setData(List<Reward.Geolocation> geolocations) {
        if (items == null) {
            if (geolocations != null) {
                items = new ArrayList<>(geolocations);
            }
        } else {
            items.clear();
            if (geolocations != null) {
                items.addAll(geolocations);
            }
        }
        notifyDataSetChanged();
    }
}
