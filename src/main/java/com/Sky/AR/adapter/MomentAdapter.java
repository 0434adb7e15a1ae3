/*
 * Shows moment photos in a row of cells sized from Config.imageScale. The item count comes from
 * the image file names in the MomentDetailsData singleton, while the bitmaps are taken by position
 * from the static MomentFragment.bmList. Half-screen margins on the first and last cells let the
 * end items scroll in toward the middle of the screen.
 */
package com.Sky.AR.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.Sky.AR.R;
import com.Sky.AR.data.MomentDetailsData;
import com.Sky.AR.fragment.MomentFragment;
import com.Sky.AR.holder.MomentHolder;
import com.Sky.AR.settings.Config;

import helper.InfoHelper;

import java.util.List;

public class MomentAdapter extends RecyclerView.Adapter<MomentHolder> {

    private Context mContext;
    private List<String> list;
    private String middle_url_prefix, big_url_prefix;

    public MomentAdapter(Context ctx) {
        mContext = ctx;
        middle_url_prefix = MomentDetailsData.getInstance(mContext).getMiddle_url_prefix();
        big_url_prefix = MomentDetailsData.getInstance(mContext).getBig_url_prefix();
        list = MomentDetailsData.getInstance(mContext).getImage_file_name();
    }

    @Override
    public int getItemCount() {
        return list != null ? list.size() : 0;
    }

    @Override
    public void onBindViewHolder(MomentHolder holder, int position) {
        MomentHolder mainHolder = holder;

        // Uses the same index into bmList as into the file name list, so bmList must hold a bitmap
        // at every position this adapter reports.
        holder.ivPhoto.setImageBitmap(MomentFragment.bmList.get(position));

        DisplayMetrics metrics = InfoHelper.getInstance(mContext).getMetrics();

        int screenWidth = metrics.widthPixels;
        int width = Config.imageScale;
        // Each cell is twice as tall as it is wide. For example, an imageScale of 200 gives a 200
        // x 400 cell.
        int y = (int) ((double) width * 2.0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, y);

        // On a 1080 px screen, the first cell gets a 540 px left margin and the last a 540 px
        // right margin. A single-item list takes only the left margin, because position 0 is
        // tested first.
        if (position == 0) {
            params.setMargins(screenWidth / 2, 0, 0, 0);
        } else if (position == list.size() - 1) {
            params.setMargins(0, 0, screenWidth / 2, 0);
        } else
            params.setMargins(0, 0, 0, 0);

        mainHolder.ivPhoto.setLayoutParams(params);
        // CENTER_CROP fills the fixed cell and crops any part of the bitmap that overflows its
        // proportions.
        mainHolder.ivPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);

    }

    @Override
    public MomentHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new MomentHolder((ViewGroup) LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_moment, viewGroup, false));
    }
}
