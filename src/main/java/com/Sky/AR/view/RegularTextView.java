/*
 * Shows text in the regular font, which get loads once from the assets. FontRadioButton uses the
 * same get, so both classes share one Typeface object.
 */
package com.Sky.AR.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the app's regular typeface (assets/fonts/regular.ttf).
 */
public class RegularTextView extends TextView {

    /**
     * Null until get first runs, whether from this class or from FontRadioButton.
     */
    static Typeface typeface;

    public RegularTextView(Context context) {
        super(context);
        init(context);
    }

    public RegularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RegularTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /** The typeface is read from the assets once and shared. */
    static Typeface get(Context context) {
        // The first caller that finds the field unset triggers the asset read, and later calls
        // return the cached object.
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/regular.ttf");
        }
        return typeface;
    }

    /**
     * The constructors go through get, so the font is loaded in one place.
     */
    private void init(Context context) {
        setTypeface(get(context));
    }
}
