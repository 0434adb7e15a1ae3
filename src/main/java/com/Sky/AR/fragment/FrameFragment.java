/*
 * Shows a horizontally scrolling list of frames from FrameAdapter, passing the static
 * isFromCamera2 flag to the adapter when the view is created.
 */
package com.Sky.AR.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Sky.AR.R;
import com.Sky.AR.adapter.FrameAdapter;

public class FrameFragment extends Fragment {

    String LOG_TAG = getClass().getName();
    RecyclerView mRecyclerView;
    /**
     * Shared by every instance and read only in onCreateView, so it must be set before this
     * fragment's view is built; changing it later does not reach an adapter that already exists.
     */
    public static boolean isFromCamera2 = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_frame, container, false);

        mRecyclerView = (RecyclerView) v.findViewById(R.id.recyclerview);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(new FrameAdapter(getActivity(), isFromCamera2));
        mRecyclerView.getAdapter().notifyDataSetChanged();

        return v;
    }
}
