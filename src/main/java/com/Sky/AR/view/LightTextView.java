/*
 * Loads the light font from the assets when the first instance is built, and applies that one
 * cached Typeface object to each later instance.
 */
package com.Sky.AR.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the app's light typeface (assets/fonts/light.ttf).
 */
public class LightTextView extends TextView {

    /**
     * Static, so all instances share it; it stays null until the first constructor runs.
     */
    static Typeface typeface;

    public LightTextView(Context context) {
        super(context);
        init(context);
    }

    public LightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Each constructor ends here, and the null check means createFromAsset runs only while the
     * field is still unset.
     */
    private void init(Context context) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/light.ttf");
        }
        setTypeface(typeface);
    }
}
