/*
 * Every constructor calls super first and then sets the shared regular typeface, so these radio
 * buttons use the same Typeface object as RegularTextView and replace any typeface set by
 * attributes or style.
 */
package com.Sky.AR.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * A RadioButton in the app's regular typeface, the one RegularTextView uses.
 */
public class FontRadioButton extends RadioButton {

    public FontRadioButton(Context context) {
        super(context);
        setTypeface(RegularTextView.get(context));
    }

    public FontRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(RegularTextView.get(context));
    }

    public FontRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(RegularTextView.get(context));
    }
}
