/*
 * Shows a list of days: each row puts a DayModel's header into a TextView and lays out that day's
 * TimeModel entries in a nested two-column grid. Every bind builds a fresh TimeAdapter for the
 * nested list and passes it the loggedIn flag and theme helper unchanged. The list is kept by
 * reference, not copied, so callers who change it must notify this adapter.
 */
package com.quavaren.hubbard.time;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavaren.hubbard.R;
import com.quavaren.hubbard.util.SwitchThemeHelper;

import java.util.ArrayList;

public class RecyclerViewDataAdapter extends RecyclerView.Adapter<RecyclerViewDataAdapter.ItemRowHolder> {

    private ArrayList<DayModel> dataList;
    private Context context;
    private SwitchThemeHelper switchThemeHelper;

    private boolean loggedIn;

    public RecyclerViewDataAdapter(Context context, ArrayList<DayModel> dataList, boolean loggedIn, SwitchThemeHelper switchThemeHelper) {
        this.dataList = dataList;
        this.context = context;
        this.loggedIn = loggedIn;
        this.switchThemeHelper = switchThemeHelper;
    }

    @Override
    public ItemRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_time_header, null);
        return new ItemRowHolder(v);
    }

    @Override
    public void onBindViewHolder(ItemRowHolder holder, final int position) {
        // The same position picks both the header and the times, so both always come from one
        // DayModel.
        final String sectionName = dataList.get(position).getHeader();
        ArrayList<TimeModel> singleSectionItems = dataList.get(position).getTimes();
        holder.Date.setText(sectionName);
        // A new nested adapter on each bind makes a recycled row show this day's times, not those
        // of the day it showed before.
        TimeAdapter timeAdapter = new TimeAdapter(singleSectionItems, loggedIn, switchThemeHelper);
        holder.recycler_view_list.setHasFixedSize(true);
        // A span count of 2 places the times two per grid row.
        holder.recycler_view_list.setLayoutManager(new GridLayoutManager(context, 2));
        holder.recycler_view_list.setAdapter(timeAdapter);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Returns the stored DayModel; an out-of-range position throws IndexOutOfBoundsException, as
     * ArrayList.get does.
     */
    public DayModel getlistItem(int position) {
        return dataList.get(position);
    }

    public class ItemRowHolder extends RecyclerView.ViewHolder {
        protected TextView Date;
        protected RecyclerView recycler_view_list;

        public ItemRowHolder(View itemView) {
            super(itemView);
            Date = itemView.findViewById(R.id.time_header);
            recycler_view_list = itemView.findViewById(R.id.timeList);
        }
    }

    public interface ViewClickListener {
        @SuppressWarnings("unused")
        void onClickView(View v);
    }
}
