/*
 * Shows discovered pilgrims on an animated radar. The fragment's whole view is a RadarView over a
 * patterned background, and each PilgrimListener callback passes the new list straight to it.
 */
package com.dalvetix.hajj.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvetix.hajj.R;
import com.dalvetix.hajj.activity.MainActivity;
import com.dalvetix.hajj.helper.RadarView;
import com.dalvetix.hajj.model.Jamaah;

import java.util.List;

public class RadarFragment extends Fragment implements MainActivity.PilgrimListener {

    private static final String TAG = RadarFragment.class.getSimpleName();

    private RadarView radarView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        radarView = new RadarView(getActivity());
        radarView.setBackgroundResource(R.drawable.pattern_bg);
        return radarView;
    }

    @Override
    public void onPilgrimDiscovered(List<Jamaah> jamaahList) {
        Log.d(TAG, "PilgrimSize=" + jamaahList.size() + " BeaconList=" + jamaahList);
        // radarView exists only after onCreateView, so callbacks must not arrive earlier. The view
        // copies the list and redraws on its own frame loop.
        radarView.setJamaahList(jamaahList);
    }
}
