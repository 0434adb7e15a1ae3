/*
 * Lists routes as tabs, and the selected route is drawn in blue with a visible underline.
 * Selection lives in the RouteListData singleton. A click, unless ItineraryListActivity.loading is
 * set, calls setSelect, redraws the affected rows and passes the route id to the registered
 * OnRouteItemClickListener.
 */
package com.Sky.AR.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Sky.AR.R;
import com.Sky.AR.activity.ItineraryListActivity;
import com.Sky.AR.data.RouteListData;
import com.Sky.AR.holder.RouteListHolder;
import com.Sky.AR.object.RouteListModel;

import java.util.List;

public class RouteListAdapter extends RecyclerView.Adapter<RouteListHolder> {
    private Context mContext;
    private List<RouteListModel> list;

    /**
     * Set this before any row can be clicked, because the click handler calls the listener
     * directly.
     */
    public void setOnRouteItemListener(OnRouteItemClickListener listener) {
        this.listener = listener;
    }

    private OnRouteItemClickListener listener;


    public interface OnRouteItemClickListener {
        void onRouteItemClick(String id);
    }
    public RouteListAdapter(Context ctx) {
        mContext = ctx;
        // The list is taken from RouteListData once; each row's look is then read from its model's
        // isSelect flag.
        list = RouteListData.getInstance(ctx).getRoute_list();
    }

    @Override
    public int getItemCount() {
        return list != null ? list.size() : 0;
    }

    @Override
    public void onBindViewHolder(final RouteListHolder holder, final int position) {

        RouteListModel model = list.get(position);
        final RouteListHolder mainHolder = holder;
        mainHolder.tvRoute.setText(model.getRoute_name());
        if (model.isSelect()) {
            mainHolder.tvRoute.setTextColor(mContext.getResources().getColor(R.color.blue_2));
            mainHolder.ivLine.setBackgroundColor(mContext.getResources().getColor(R.color.blue_2));
        }else{
            mainHolder.tvRoute.setTextColor(mContext.getResources().getColor(R.color.grey_dark));
            mainHolder.ivLine.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
        }
        mainHolder.tvRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!ItineraryListActivity.loading) {
                    // setSelect returns a row index. When it differs from the clicked row, both
                    // rows are redrawn; for example, clicking row 3 when 1 is returned refreshes
                    // rows 1 and 3. An equal index redraws only the clicked row.
                    int after = RouteListData.getInstance(mContext).setSelect(position);
                    if(after!=position){
                        notifyItemChanged(after);
                    }
                    notifyItemChanged(position);
                    listener.onRouteItemClick(list.get(position).getRoute_id());

                }

            }
        });

    }


    @Override
    public RouteListHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        RouteListHolder listHolder;
        ViewGroup mainGroup;
        LayoutInflater mInflater = LayoutInflater.from(viewGroup.getContext());

            // Every row uses the item_itinerary_route layout, and viewType is not used.
            mainGroup = (ViewGroup) mInflater
                    .inflate(R.layout.item_itinerary_route, viewGroup, false);

        listHolder = new RouteListHolder(mainGroup);
        return listHolder;
    }


}
