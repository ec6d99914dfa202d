/*
 * Binds one day's TimeModel list into grid cells, each a text label plus a switch. Switch colours
 * are applied once per created cell, while the text, tag, checked state and enabled state are set
 * again on every bind. This matters because recycled cells carry over whatever the previous item
 * left on them. Switches can be toggled only when loggedIn is true.
 */
package com.quavaren.hubbard.time;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quavaren.hubbard.R;
import com.quavaren.hubbard.util.SwitchThemeHelper;

import java.util.ArrayList;

//Individual Time List Item adapter
public class TimeAdapter extends RecyclerView.Adapter<TimeAdapter.TimeItemHolder> {
    private ArrayList<TimeModel> timeModelArrayList;
    private SwitchThemeHelper switchThemeHelper;

    private boolean loggedIn;

    TimeAdapter(ArrayList<TimeModel> timeModelList, boolean loggedIn, SwitchThemeHelper switchThemeHelper) {
        this.timeModelArrayList = timeModelList;
        this.loggedIn = loggedIn;
        this.switchThemeHelper = switchThemeHelper;
    }

    @Override
    public TimeItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_time_grid, parent, false);
        // Without a theme helper, the switch keeps its default colours.
        if (switchThemeHelper != null)
            switchThemeHelper.setSwitchColors((SwitchCompat)view.findViewById(R.id.timesSwitch));
        return new TimeItemHolder(view);
    }

    @Override
    public void onBindViewHolder(TimeItemHolder holder, int i) {
        TimeModel timeModel = timeModelArrayList.get(i);
        holder.timeTV.setText(timeModel.getTime());
        // The model's tag is stored on the switch view and rebound each time, so a recycled switch
        // never keeps another item's tag.
        holder.timeSwitch.setTag(timeModel.getTag());
        // Resetting the checked state from the model stops a recycled switch from showing the
        // previous item's state.
        holder.timeSwitch.setChecked(timeModel.isInitialValue());
        // When loggedIn is false, switches stay visible but cannot be toggled.
        holder.timeSwitch.setEnabled(loggedIn);
    }

    @Override
    public int getItemCount() {
        return timeModelArrayList.size();
    }

    class TimeItemHolder extends RecyclerView.ViewHolder {
        SwitchCompat timeSwitch;
        TextView timeTV;

        TimeItemHolder(View view) {
            super(view);
            timeSwitch = view.findViewById(R.id.timesSwitch);
            timeTV = view.findViewById(R.id.timeLabel);
        }
    }

}
