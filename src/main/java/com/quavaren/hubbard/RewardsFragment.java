/*
 * Builds a plain list of tappable rows, one per reward the application last held, each showing the
 * reward's title. The activity, cast to HubbardDataProvider on attach, handles the tap. It first
 * records the source as Reward.SOURCE_OTHER, then is asked to show that reward by id.
 */
package com.quavaren.hubbard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.quavaren.hubbard.data.Reward;

/**
 * The rewards the station offers, in the order they sort; a tap shows one.
 */
public class RewardsFragment extends Fragment {
    private HubbardDataProvider _dataProvider;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The hosting activity must implement HubbardDataProvider, or this cast throws
        // ClassCastException when the fragment attaches.
        _dataProvider = (HubbardDataProvider) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        ViewGroup list = view.findViewById(R.id.layout_list);
        // Rows are built once per view from whatever getLastRewards holds at that moment. An empty
        // result leaves the list empty, with no placeholder row.
        for (Reward reward : ((HubbardApplication) requireActivity().getApplication()).getLastRewards()) {
            TextView row = (TextView) inflater.inflate(R.layout.item_nav, list, false);
            row.setText(reward.getTitle());
            row.setOnClickListener(v -> {
                // Set before showReward is called, so the source is already recorded when the
                // reward is shown.
                _dataProvider.setLastDmrSource(Reward.SOURCE_OTHER);
                _dataProvider.showReward(reward.getId());
            });
            list.addView(row);
        }
        return view;
    }
}
