package com.Sky.AR.data;

import android.content.Context;

import com.Sky.AR.object.RouteListModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The itinerary routes from route_list.json's response, and which one is selected (at most one).
 */
public class RouteListData {
    static RouteListData mData;

    private List<RouteListModel> route_list = new ArrayList<>();

    public static RouteListData getInstance(Context ctx) {
        if (mData == null) {
            mData = new RouteListData();
        }
        return mData;
    }

    public void setData(RouteListData data) {
        route_list = data.route_list;
    }

    public List<RouteListModel> getRoute_list() {
        return route_list;
    }

    /**
     * Selects the route at position only. Returns the position selected before, or position itself
     * when none was.
     */
    public int setSelect(int position) {
        int last = position;
        for (int i = 0; i < route_list.size(); i++) {
            if (route_list.get(i).isSelect() && i != position) {
                last = i;
            }
            route_list.get(i).setSelect(i == position);
        }
        return last;
    }
}
