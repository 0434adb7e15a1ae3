package com.Sky.AR.object;

/**
 * One frame of photo_frame.json. is_black asks for the photo in black and white. select is screen
 * state, never read from JSON.
 */
public class PhotoFrameModel {
    private String frame_image;
    private boolean is_black;

    private transient boolean select;

    public String getFrame_image() {
        return frame_image;
    }

    public boolean is_black() {
        return is_black;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
