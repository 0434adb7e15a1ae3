/*
 * Caches the single photo ImageView of a RecyclerView item so an adapter can set it directly.
 */
package com.Sky.AR.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.Sky.AR.R;

public class MomentHolder extends RecyclerView.ViewHolder {

    public ImageView ivPhoto;

    public MomentHolder(View view) {
        super(view);
        ivPhoto         = (ImageView) view.findViewById(R.id.iv_photo);
    }

}
