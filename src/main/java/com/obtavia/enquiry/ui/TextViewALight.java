/*
 * Each of the three constructors sets the same asset font, so the face holds however the view is
 * created. A missing font file makes createFromAsset throw during construction.
 */
package com.obtavia.enquiry.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView set in the app's light font, read from assets.
 */
public class TextViewALight extends AppCompatTextView {

    public TextViewALight(Context context) {
        super(context);
        init(context);
    }

    public TextViewALight(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TextViewALight(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Builds a fresh Typeface from the file each time a view is constructed.
     */
    private void init(Context context) {
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Avenir-Light.ttf"));
    }
}
