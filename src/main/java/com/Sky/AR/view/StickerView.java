package com.Sky.AR.view;

import android.content.Context;

/**
 * The photo-frame screen's sticker view: the sticker library's view, built in code by
 * PhotoFrameActivity, which drags, scales and rotates the photo sticker.
 */
public class StickerView extends com.xiaopo.flying.sticker.StickerView {
    public StickerView(Context context) {
        super(context);
    }
}
