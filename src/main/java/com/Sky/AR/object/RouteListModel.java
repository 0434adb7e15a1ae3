package com.Sky.AR.object;

/**
 * One itinerary route of route_list.json. select is screen state, never read from JSON.
 */
public class RouteListModel {
    private String route_id;
    private String route_name;

    private transient boolean select;

    public String getRoute_id() {
        return route_id;
    }

    public String getRoute_name() {
        return route_name;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
