/*
 * Shows the landmarks from LandmarkAdapter in a grid that scrolls sideways, built fresh each time
 * the view is created.
 */
package com.Sky.AR.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Sky.AR.R;
import com.Sky.AR.adapter.LandmarkAdapter;

public class LandmarkFragment extends Fragment {

    String LOG_TAG = getClass().getName();
    RecyclerView mRecyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_landmark, container, false);

        mRecyclerView = (RecyclerView) v.findViewById(R.id.recyclerview);

        // Horizontal, so a span of 2 gives two rows that scroll sideways. The next line sets the
        // same value again.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2, GridLayoutManager.HORIZONTAL, false);
        layoutManager.setOrientation(GridLayoutManager.HORIZONTAL);

        mRecyclerView.setLayoutManager(layoutManager);
        // Only the host activity is passed to LandmarkAdapter, so the items shown are whatever
        // that adapter builds from it; notifyDataSetChanged right after setting a new adapter asks
        // for a full first layout.
        mRecyclerView.setAdapter(new LandmarkAdapter(getActivity()));
        mRecyclerView.getAdapter().notifyDataSetChanged();

        return v;
    }
}
