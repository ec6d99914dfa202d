/*
 * Shows navigation rows from two parallel lists, titles and tap actions, in a RecyclerView. Each
 * row's text comes from the title list, and a tap runs the action at the same position. Rows must
 * be added through add so the two lists stay the same length; clear followed by add calls rebuilds
 * the menu.
 */
package com.quavaren.hubbard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the navigation drawer, each a title and what a tap does.
 */
class NavAdapter extends RecyclerView.Adapter<NavAdapter.Holder> {
    /**
     * Kept index-aligned with _actions: the title at a position belongs to the action at that
     * position.
     */
    private final List<String> _titles = new ArrayList<>();
    private final List<Runnable> _actions = new ArrayList<>();

    void clear() {
        _titles.clear();
        _actions.clear();
    }

    void add(String title, Runnable action) {
        _titles.add(title);
        _actions.add(action);
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nav, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        ((TextView) holder.itemView).setText(_titles.get(position));
    }

    @Override
    public int getItemCount() {
        return _titles.size();
    }

    class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
            // The listener is set once per holder and reads the position only at click time, so a
            // recycled holder runs the action of the row it currently shows.
            itemView.setOnClickListener(v -> _actions.get(getAdapterPosition()).run());
        }
    }
}
