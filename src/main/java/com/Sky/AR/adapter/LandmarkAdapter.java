/*
 * Lists every tour from the TourData singleton as a round icon that opens that tour's detail
 * screen. Each cell dims its icon with a shadow unless the stored flag for the tour's zone reads
 * "view". The flags are read through StorageHelper on every bind. Tapping an icon starts
 * LandmarkDetailActivity with the tour id and a fade transition, so the Context must be an
 * Activity.
 */
package com.Sky.AR.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Sky.AR.R;
import com.Sky.AR.activity.LandmarkDetailActivity;
import com.Sky.AR.data.TourData;
import com.Sky.AR.holder.TourHolder;
import com.Sky.AR.object.TourModel;
import com.Sky.AR.settings.Config;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import helper.StorageHelper;

import java.util.List;

public class LandmarkAdapter extends RecyclerView.Adapter<TourHolder> {

    private Context mContext;
    private List<TourModel> list;
    /**
     * The 1000 px corner radius rounds each icon as far as its size allows. All placeholders are
     * transparent, and results are cached in memory and on disk. RGB_565 stores 2 bytes per pixel
     * and has no alpha channel, so any transparency in the icons is lost.
     */
    DisplayImageOptions roundOptions = new DisplayImageOptions.Builder()
            .displayer(new RoundedBitmapDisplayer(1000))
            .showImageOnLoading(R.color.transparent)
            .showImageForEmptyUri(R.color.transparent)
            .showImageOnFail(R.color.transparent)
            .cacheInMemory(true).cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565).build();

    public LandmarkAdapter(Context ctx) {
        mContext = ctx;
        list = TourData.getInstance(mContext).getTours().getAll();
    }

    @Override
    public int getItemCount() {
        return list != null ? list.size() : 0;
    }

    @Override
    public void onBindViewHolder(TourHolder holder, final int position) {
        final TourModel model = list.get(position);
        TourHolder mainHolder = holder;

        ImageLoader.getInstance().displayImage(model.getTour_icon(), mainHolder.ivPhoto, roundOptions);

        // Each zone code N, E, S or W has its own Config key. The shadow is hidden only when the
        // stored object equals "view", and it stays visible when the object is missing or holds
        // any other value. For a zone outside these four codes, this method leaves the shadow's
        // visibility unchanged.
        if(model.getTour_zone().equals("N")) {
            if(StorageHelper.getInstance(mContext).readObject(Config.viewN)!= null && StorageHelper.getInstance(mContext).readObject(Config.viewN).equals("view")) {
                holder.ivShadow.setVisibility(View.GONE);
            }else {
                holder.ivShadow.setVisibility(View.VISIBLE);
            }
        }else if(model.getTour_zone().equals("E")) {
            if(StorageHelper.getInstance(mContext).readObject(Config.viewE)!= null && StorageHelper.getInstance(mContext).readObject(Config.viewE).equals("view")) {
                holder.ivShadow.setVisibility(View.GONE);
            }else {
                holder.ivShadow.setVisibility(View.VISIBLE);
            }
        }else if(model.getTour_zone().equals("S")) {
            if(StorageHelper.getInstance(mContext).readObject(Config.viewS)!= null && StorageHelper.getInstance(mContext).readObject(Config.viewS).equals("view")) {
                holder.ivShadow.setVisibility(View.GONE);
            }else {
                holder.ivShadow.setVisibility(View.VISIBLE);
            }
        }else if(model.getTour_zone().equals("W")) {
            if(StorageHelper.getInstance(mContext).readObject(Config.viewW)!= null && StorageHelper.getInstance(mContext).readObject(Config.viewW).equals("view")) {
                holder.ivShadow.setVisibility(View.GONE);
            }else {
                holder.ivShadow.setVisibility(View.VISIBLE);
            }
        }



        mainHolder.ivPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The id is looked up again in TourData at click time, using the position captured
                // when the cell was bound.
                String id = TourData.getInstance(mContext).getTours().getAll().get(position).getTour_id();
                Log.i("LandmarkAdapter","tour id :   "+id);
                // The detail screen receives the tour id under Config.landmark_id.
                mContext.startActivity(new Intent(mContext, LandmarkDetailActivity.class).putExtra(Config.landmark_id, id));
                ((Activity)mContext).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

    }

    @Override
    public TourHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new TourHolder((ViewGroup) LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_landmark, viewGroup, false));
    }
}
