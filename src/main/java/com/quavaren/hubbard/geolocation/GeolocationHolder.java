/*
 * Caches the label and address text views of one geolocation row so that binding doesn't search
 * the view tree each time.
 */
package com.quavaren.hubbard.geolocation;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavaren.hubbard.R;

class GeolocationHolder extends RecyclerView.ViewHolder {
    final TextView label;
    final TextView address;

    GeolocationHolder(View itemView) {
        super(itemView);
        label = itemView.findViewById(R.id.text_geolocation_item_label);
        address = itemView.findViewById(R.id.text_geolocation_item_address);
    }
}
