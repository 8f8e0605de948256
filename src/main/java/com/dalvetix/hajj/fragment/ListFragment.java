/*
 * Lists nearby pilgrims in a RecyclerView. MainActivity's PilgrimListener callback hands it each
 * discovered list, which is sorted by the saved sort mode and pushed into the adapter. A progress
 * bar stays visible while the list is empty.
 */
package com.dalvetix.hajj.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.dalvetix.hajj.R;
import com.dalvetix.hajj.activity.MainActivity;
import com.dalvetix.hajj.adapter.ListViewDataAdapter;
import com.dalvetix.hajj.constant.PilgrimListSortType;
import com.dalvetix.hajj.helper.SessionManager;
import com.dalvetix.hajj.model.Jamaah;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListFragment extends Fragment implements MainActivity.PilgrimListener {

    private static final String TAG = ListFragment.class.getSimpleName();

    private RecyclerView mRecyclerView;
    private ListViewDataAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private ProgressBar progressBar;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        mAdapter = new ListViewDataAdapter(getActivity(), new ArrayList<Jamaah>());
        mRecyclerView.setAdapter(mAdapter);

        return rootView;
    }

    @Override
    public void onPilgrimDiscovered(List<Jamaah> jamaahList) {
        Log.d(TAG, "PilgrimSize=" + jamaahList.size() + " BeaconList=" + jamaahList);
        String sort = SessionManager.getInstance().getPilgrimListSortMode();
        // With no saved mode the list keeps the order it arrived in.
        if (sort != null) {
            // valueOf matches the enum constant name, such as "DISTANCE", not the menu label, and
            // throws IllegalArgumentException for any other string.
            PilgrimListSortType sortType = PilgrimListSortType.valueOf(sort);
            switch (sortType) {
                // default falls through to REG_ID. Sorting happens in place, so the caller's list
                // is reordered too.
                default:
                case REG_ID:
                    Collections.sort(jamaahList, Jamaah.PILGRIM_REGID_COMPARATOR);
                    break;
                case DISTANCE:
                    Collections.sort(jamaahList, Jamaah.PILGRIM_DISTANCE_COMPARATOR);
                    break;
                case NAME:
                    Collections.sort(jamaahList, Jamaah.PILGRIM_NAME_COMPARATOR);
                    break;
            }
        }
        mAdapter.replaceList(jamaahList);
        // An empty result shows the progress bar again, signalling that no pilgrim is in range
        // yet.
        if (!jamaahList.isEmpty()) {
            progressBar.setVisibility(View.INVISIBLE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
