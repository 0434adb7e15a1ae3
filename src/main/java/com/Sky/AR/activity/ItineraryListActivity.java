/*
 * Loads the route list once in onCreate, stores it in RouteListData, builds the tab adapter and
 * then loads the first route's locations; each tab tap loads that route's locations the same way.
 * Every request shows the shared progress dialog and sets the static loading flag. Both are
 * cleared first thing in the response or error listener, and any network or parsing failure shows
 * the no-network dialog. The location rows are rebuilt as text views in layoutLocation on every
 * load.
 */
package com.Sky.AR.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.Sky.AR.R;
import com.Sky.AR.adapter.RouteListAdapter;
import com.Sky.AR.data.RouteListData;
import com.Sky.AR.network.ItineraryAPI;
import com.Sky.AR.network.ItineraryListAPI;
import com.Sky.AR.object.RouteListModel;
import com.Sky.AR.view.LightTextView;
import com.Sky.AR.view.MessageDialog;
import com.Sky.AR.view.RegularTextView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import helper.DialogHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The itinerary routes as tabs (route_list.json); the selected route's locations, each with its
 * name and coordinates, are listed below them (route_location.json).
 */
public class ItineraryListActivity extends BaseActivity {

    /** Set while a request runs; RouteListAdapter ignores tab taps meanwhile. */
    public static boolean loading = false;

    /**
     * Horizontal strip of route tabs; it gets its adapter only after the route list arrives.
     */
    RecyclerView rvRoute;
    LinearLayout layoutLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_itinerary_list);

        rvRoute = (RecyclerView) findViewById(R.id.recyclerview_route);
        rvRoute.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Container that showLocations empties and refills on every route load.
        layoutLocation = (LinearLayout) findViewById(R.id.layout_location);

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        callRouteListAPI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // loading is static and outlives this screen; resetting it here keeps a later instance
        // from starting with tab taps ignored.
        loading = false;
    }

    void callRouteListAPI() {
        loading = true;
        DialogHelper.getInstance().showProgressDialog(this, null, getString(R.string.loading), false);
        ItineraryListAPI.get(this, new Response.Listener() {
            @Override
            public void onResponse(Object o) {
                Log.i(LOG_TAG, "o :   " + o);
                DialogHelper.getInstance().dismissProgressDialog();
                loading = false;
                try {
                    // The body is parsed from its string form, and only the "response" object goes
                    // to Gson; the result replaces RouteListData's contents.
                    JSONObject jsonObject = new JSONObject(String.valueOf(o));
                    String response = jsonObject.getJSONObject("response").toString();
                    RouteListData.getInstance(ItineraryListActivity.this).setData(new Gson().fromJson(response, RouteListData.class));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Returns so no adapter or locations request is built from a list that failed
                    // to parse.
                    apiFailMessage();
                    return;
                }
                // The first route starts selected. The adapter reads the route list when it is
                // built, so it is built after setData.
                List<RouteListModel> routes = RouteListData.getInstance(ItineraryListActivity.this).getRoute_list();
                // An empty list leaves nothing selected and, further down, makes no locations
                // request.
                if (routes.size() > 0) {
                    RouteListData.getInstance(ItineraryListActivity.this).setSelect(0);
                }
                RouteListAdapter adapter = new RouteListAdapter(ItineraryListActivity.this);
                adapter.setOnRouteItemListener(new RouteListAdapter.OnRouteItemClickListener() {
                    @Override
                    public void onRouteItemClick(String id) {
                        callItineraryAPI(id);
                    }
                });
                rvRoute.setAdapter(adapter);
                if (routes.size() > 0) {
                    // The first tab's route id starts the same locations load that a tab tap
                    // starts through the listener above.
                    callItineraryAPI(routes.get(0).getRoute_id());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                DialogHelper.getInstance().dismissProgressDialog();
                loading = false;
                apiFailMessage();
            }
        });
    }

    void callItineraryAPI(String routeId) {
        loading = true;
        DialogHelper.getInstance().showProgressDialog(this, null, getString(R.string.loading), false);
        ItineraryAPI.get(this, routeId, new Response.Listener() {
            @Override
            public void onResponse(Object o) {
                Log.i(LOG_TAG, "o :   " + o);
                DialogHelper.getInstance().dismissProgressDialog();
                // Cleared before parsing, so a parse failure still leaves the tabs usable.
                loading = false;
                try {
                    JSONObject jsonObject = new JSONObject(String.valueOf(o));
                    // optJSONArray gives null when location_list is missing or not an array, and
                    // showLocations then only clears the list; a missing "response" object throws
                    // and shows the failure dialog.
                    showLocations(jsonObject.getJSONObject("response").optJSONArray("location_list"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiFailMessage();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                DialogHelper.getInstance().dismissProgressDialog();
                loading = false;
                apiFailMessage();
            }
        });
    }

    /** Lists each location's name with its coordinates under it, in the route's order. */
    void showLocations(JSONArray locations) {
        // Cleared first so the previous route's rows go away even when the new list is null or
        // empty.
        layoutLocation.removeAllViews();
        if (locations == null) {
            return;
        }
        for (int i = 0; i < locations.length(); i++) {
            JSONObject location = locations.optJSONObject(i);

            RegularTextView tvName = new RegularTextView(this);
            tvName.setTextColor(getResources().getColor(R.color.black));
            tvName.setTextSize(16);
            tvName.setPadding(0, 24, 0, 0);
            // Numbered from 1 in list order, so the third location reads "3. " followed by its
            // name.
            tvName.setText((i + 1) + ". " + location.optString("location_name"));
            layoutLocation.addView(tvName);

            LightTextView tvCoordinate = new LightTextView(this);
            tvCoordinate.setTextColor(getResources().getColor(R.color.grey_dark));
            // Latitude and longitude are shown as strings just as sent, joined by a comma.
            tvCoordinate.setText(location.optString("latitude") + ", " + location.optString("longitude"));
            layoutLocation.addView(tvCoordinate);
        }
    }

    void apiFailMessage() {
        // Its only button closes the dialog; confirm does nothing, so no request is retried.
        MessageDialog messageDialog = new MessageDialog(this, getString(R.string.message_no_network), getString(R.string.button_cancel), new MessageDialog.AsyncResponse() {
            @Override
            public void confirm() {
            }
        });
        messageDialog.show();
    }

    @Override
    public void onBackPressed() {
        // Same path as the back arrow: close the screen with a fade.
        back();
    }

    public void back() {
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
