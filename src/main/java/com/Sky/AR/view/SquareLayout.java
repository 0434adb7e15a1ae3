/*
 * Makes a RelativeLayout square by using its width spec for both dimensions when it is measured.
 */
package com.Sky.AR.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout whose height is always its width.
 */
public class SquareLayout extends RelativeLayout {

    public SquareLayout(Context context) {
        super(context);
    }

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec as the height spec means the parent's height constraint is
        // ignored; for example, an exact width of 200 px gives a 200 by 200 layout.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
