/*
 * Shows the photo frames held by the PhotoFrameData singleton as square cells and drives the
 * camera overlay from the user's choice. Selection state is kept on the shared frame models rather
 * than in the adapter, and each bind colours a cell orange when its model is selected and white
 * otherwise. Until the first tap, binding position 0 selects the first frame and loads its image
 * into the overlay. After that, taps toggle the selection: tapping the selected frame clears every
 * selection and the overlay, while tapping another frame selects it, refreshes the old cell and
 * loads the new image. The Context must be a BaseActivity, because it is cast to one to build
 * image display options.
 */
package com.Sky.AR.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.Sky.AR.R;
import com.Sky.AR.activity.BaseActivity;
import com.Sky.AR.activity.CameraActivity;
import com.Sky.AR.data.PhotoFrameData;
import com.Sky.AR.fragment.Camera2Fragment;
import com.Sky.AR.holder.FrameHolder;
import com.Sky.AR.object.PhotoFrameModel;
import com.nostra13.universalimageloader.core.ImageLoader;

import helper.InfoHelper;

import java.util.List;

public class FrameAdapter extends RecyclerView.Adapter<FrameHolder> {
    private Context mContext;
    private List<PhotoFrameModel> list;
    /**
     * Static, so it is shared by every adapter instance. It follows the is_black flag of the frame
     * selected first or tapped last, and is off when a tap leaves no frame selected.
     */
    public static boolean BlacknWhite = false;
    /**
     * Set false only inside the click handler, so every bind of position 0 before the first tap
     * selects the first frame and reloads it into the overlay.
     */
    private boolean isFirst = true;
    /**
     * Chooses which static overlay ImageView receives frame images: Camera2Fragment.ivFrame when
     * true, CameraActivity.ivFrame otherwise.
     */
    private boolean isFromCamera2;

    public FrameAdapter(Context ctx, boolean isFromCamera2) {
        this.mContext = ctx;
        this.isFromCamera2 = isFromCamera2;
        this.list = PhotoFrameData.getInstance(ctx).getPhoto_frame();
    }

    public int getItemCount() {
        return this.list != null ? this.list.size() : 0;
    }

    public void onBindViewHolder(FrameHolder holder, final int position) {
        final PhotoFrameModel model = this.list.get(position);
        FrameHolder mainHolder = holder;
        // Casting the context to BaseActivity supplies display options with a transparent
        // placeholder; a Context of any other type throws ClassCastException here.
        ImageLoader.getInstance().displayImage(model.getFrame_image(), mainHolder.ivPhoto, ((BaseActivity) this.mContext).setOptions(R.drawable.transparent, true, true));
        DisplayMetrics metrics = InfoHelper.getInstance(this.mContext).getMetrics();
        // Cells are square at about 1/3.5 of the width less 50 px. For example, on a 1080 px
        // screen, 1030 / 3.5 = 294.28, which truncates to a 294 x 294 cell.
        int screenWidth = metrics.widthPixels - 50;
        int imageScale = (int) (screenWidth / 3.5);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageScale, imageScale);
        // The first cell gets a 50 px left margin and the last a 50 px right margin. With a single
        // item only the left margin applies, because position 0 is tested first.
        if (position == 0) {
            params.setMargins(50, 0, 0, 0);
        } else if (position == this.list.size() - 1) {
            params.setMargins(0, 0, 50, 0);
        } else {
            params.setMargins(0, 0, 0, 0);
        }
        mainHolder.layoutRoot.setLayoutParams(params);
        if (model.isSelect()) {
            mainHolder.layoutFrame.setBackgroundColor(this.mContext.getResources().getColor(R.color.orange));
        } else {
            mainHolder.layoutFrame.setBackgroundColor(this.mContext.getResources().getColor(R.color.white));
        }
        if (this.isFirst && position == 0) {
            PhotoFrameData.getInstance(this.mContext).setSelect(position);
            FrameAdapter.BlacknWhite = model.is_black();
            // The colour is set again after setSelect, so it reflects the model's selection state
            // as it stands after that call.
            if (model.isSelect()) {
                mainHolder.layoutFrame.setBackgroundColor(this.mContext.getResources().getColor(R.color.orange));
            } else {
                mainHolder.layoutFrame.setBackgroundColor(this.mContext.getResources().getColor(R.color.white));
            }
            if (this.isFromCamera2) {
                ImageLoader.getInstance().displayImage(model.getFrame_image(), Camera2Fragment.ivFrame, ((BaseActivity) this.mContext).setOptions(R.drawable.transparent, true, true));
            } else {
                ImageLoader.getInstance().displayImage(model.getFrame_image(), CameraActivity.ivFrame, ((BaseActivity) this.mContext).setOptions(R.drawable.transparent, true, true));
            }
        }
        mainHolder.ivPhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FrameAdapter.this.isFirst = false;
                // Reads the selection through the singleton's list at the position captured when
                // the cell was bound.
                if (PhotoFrameData.getInstance(FrameAdapter.this.mContext).getPhoto_frame().get(position).isSelect()) {
                    PhotoFrameData.getInstance(FrameAdapter.this.mContext).unselectAll();
                    if (FrameAdapter.this.isFromCamera2) {
                        ImageLoader.getInstance().displayImage("", Camera2Fragment.ivFrame, ((BaseActivity) FrameAdapter.this.mContext).setOptions(R.drawable.transparent, true, true));
                    } else {
                        ImageLoader.getInstance().displayImage("", CameraActivity.ivFrame, ((BaseActivity) FrameAdapter.this.mContext).setOptions(R.drawable.transparent, true, true));
                    }
                } else {
                    // When setSelect returns a position other than the tapped one, that row is
                    // rebound so its background colour is redrawn.
                    int lastPosition = PhotoFrameData.getInstance(FrameAdapter.this.mContext).setSelect(position);
                    if (lastPosition != position) {
                        FrameAdapter.this.notifyItemChanged(lastPosition);
                    }
                    if (FrameAdapter.this.isFromCamera2) {
                        ImageLoader.getInstance().displayImage(model.getFrame_image(), Camera2Fragment.ivFrame, ((BaseActivity) FrameAdapter.this.mContext).setOptions(R.drawable.transparent, true, true));
                    } else {
                        ImageLoader.getInstance().displayImage(model.getFrame_image(), CameraActivity.ivFrame, ((BaseActivity) FrameAdapter.this.mContext).setOptions(R.drawable.transparent, true, true));
                    }
                }
                // Both branches rebind the tapped cell so its orange or white background matches
                // the new state.
                FrameAdapter.this.notifyItemChanged(position);
                // Only a selected black-and-white frame turns the effect on; deselecting turns it
                // off.
                if (model.is_black() && model.isSelect()) {
                    FrameAdapter.BlacknWhite = true;
                } else {
                    FrameAdapter.BlacknWhite = false;
                }
            }
        });
    }

    public FrameHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflates with attachToRoot false because RecyclerView adds the view to the parent
        // itself.
        return new FrameHolder((ViewGroup) LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_frame, viewGroup, false));
    }
}
