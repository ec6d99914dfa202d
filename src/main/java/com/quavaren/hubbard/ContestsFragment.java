/*
 * Requests the contest list each time the view is made and appends one row per contest to the list
 * layout; a tap opens the contest's URL through the host's showWebsite. The host activity must
 * implement HubbardDataProvider.
 */
package com.quavaren.hubbard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.quavaren.hubbard.data.Contest;

import java.util.Collections;

/**
 * The station's contests, featured first; a tap opens the contest's page.
 */
public class ContestsFragment extends Fragment {
    private HubbardDataProvider _dataProvider;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        _dataProvider = (HubbardDataProvider) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        ViewGroup list = view.findViewById(R.id.layout_list);
        _dataProvider.getRequestQueue().add(new Contest.ContestListRequest(getString(R.string.api_contests_format, _dataProvider.getApiDomain()),
                contests -> {
                    // Sorted in place with Contest's own ordering before any row is added.
                    Collections.sort(contests);
                    for (Contest contest : contests) {
                        // Inflated without attaching, then added with addView, so rows keep the
                        // order of the sorted list.
                        TextView row = (TextView) inflater.inflate(R.layout.item_nav, list, false);
                        row.setText(contest.getTitle());
                        // Opened without the app's session cookies and with no source.
                        row.setOnClickListener(v -> _dataProvider.showWebsite(contest.getUrl(), false, null));
                        list.addView(row);
                    }
                },
                error -> Toast.makeText(requireContext(), R.string.load_error, Toast.LENGTH_LONG).show()));
        return view;
    }
}
