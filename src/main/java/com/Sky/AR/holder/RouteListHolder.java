/*
 * Caches the root and route containers, the route label and a line image of one RecyclerView row.
 * tvRoute is cast to the project's RegularTextView, so the layout must use that class for
 * tv_route.
 */
package com.Sky.AR.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.Sky.AR.R;
import com.Sky.AR.view.RegularTextView;

public class RouteListHolder extends RecyclerView.ViewHolder {

    public LinearLayout layoutRoot;
    public LinearLayout layoutRoute;
    public RegularTextView tvRoute;
    public ImageView ivLine;

    public RouteListHolder(View view) {
        super(view);
        layoutRoot      = (LinearLayout) view.findViewById(R.id.layout_root);
        layoutRoute     = (LinearLayout) view.findViewById(R.id.layout_route);
        tvRoute         = (RegularTextView) view.findViewById(R.id.tv_route);
        ivLine          = (ImageView) view.findViewById(R.id.iv_line);
    }

}
