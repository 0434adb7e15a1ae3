package com.Sky.AR.data;

import android.content.Context;

import com.Sky.AR.object.PhotoFrameModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The photo frames from photo_frame.json's response, and which one is selected (at most one).
 */
public class PhotoFrameData {
    static PhotoFrameData mData;

    private List<PhotoFrameModel> photo_frame = new ArrayList<>();

    public static PhotoFrameData getInstance(Context ctx) {
        if (mData == null) {
            mData = new PhotoFrameData();
        }
        return mData;
    }

    public void setData(PhotoFrameData data) {
        photo_frame = data.photo_frame;
    }

    public List<PhotoFrameModel> getPhoto_frame() {
        return photo_frame;
    }

    /**
     * Selects the frame at position only. Returns the position selected before, or position itself
     * when none was.
     */
    public int setSelect(int position) {
        int last = position;
        for (int i = 0; i < photo_frame.size(); i++) {
            if (photo_frame.get(i).isSelect() && i != position) {
                last = i;
            }
            photo_frame.get(i).setSelect(i == position);
        }
        return last;
    }

    public void unselectAll() {
        for (PhotoFrameModel model : photo_frame) {
            model.setSelect(false);
        }
    }
}
