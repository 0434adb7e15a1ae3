// Stand-in for the Elderex indoor-location engine's map fragment (closed SDK, not available here).
// It renders no map: it is the engine's delegate and shows the last position and zone it was
// given, as plain text.
package com.elderex.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elderex.indoorlocation.ElderexIndoorLocationDelegate;
import com.elderex.indoorlocation.ElderexPositionUpdate;
import com.elderex.indoorlocation.ElderexZone;
import com.elderex.indoorlocation.ILBeacon;

import java.util.List;

public class MapFragment extends BaseFragment implements ElderexIndoorLocationDelegate {
    private static MapFragment instance;

    private TextView textView;
    private ElderexPositionUpdate lastPosition;
    private ElderexZone lastZone;

    public static synchronized MapFragment getInstance() {
        if (instance == null) {
            instance = new MapFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        textView = new TextView(inflater.getContext());
        show();
        return textView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        textView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (viewController != null) {
            viewController.mapFragmentResumed();
        }
    }

    private void show() {
        if (textView == null) {
            return;
        }
        textView.setText("Position: " + (lastPosition == null ? "-" : lastPosition)
                + "\nZone: " + (lastZone == null ? "-" : lastZone));
    }

    @Override
    public void positionChanged(ElderexPositionUpdate update) {
        lastPosition = update;
        show();
    }

    @Override
    public void closestBeaconChanged(ElderexPositionUpdate update) {
    }

    @Override
    public void closestZoneChanged(ElderexPositionUpdate update) {
        lastZone = update.getClosestZone();
        show();
    }

    @Override
    public void zonesChanged(List<ElderexZone> zones) {
    }

    @Override
    public void closestNavigablePointChanged(ElderexPositionUpdate update) {
    }

    @Override
    public void beaconsUpdated(List<ILBeacon> ilBeacons) {
    }

    @Override
    public void mapChanged(String mapId, int floorNumber) {
    }

    @Override
    public void movementChanged(boolean isStopped) {
    }
}
