/*
 * Holds the root, frame container and photo views of one RecyclerView item, looked up once in the
 * constructor so an adapter can bind them through the public fields without repeated lookups.
 */
package com.Sky.AR.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.Sky.AR.R;

public class FrameHolder extends RecyclerView.ViewHolder {

    public LinearLayout layoutRoot;
    public LinearLayout layoutFrame;
    public ImageView ivPhoto;

    public FrameHolder(View view) {
        super(view);
        layoutRoot      = (LinearLayout) view.findViewById(R.id.layout_root);
        layoutFrame     = (LinearLayout) view.findViewById(R.id.layout_frame);
        ivPhoto         = (ImageView) view.findViewById(R.id.iv_photo);
    }

}
