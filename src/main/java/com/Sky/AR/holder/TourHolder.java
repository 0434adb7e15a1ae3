/*
 * Caches a tour item's photo and its shadow ImageView, found once by id, for an adapter to bind.
 */
package com.Sky.AR.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.Sky.AR.R;

public class TourHolder extends RecyclerView.ViewHolder {

    public ImageView ivPhoto;
    public ImageView ivShadow;

    public TourHolder(View view) {
        super(view);

        ivPhoto         = (ImageView) view.findViewById(R.id.iv_photo);
        ivShadow        = (ImageView) view.findViewById(R.id.iv_shadow);
    }

}
