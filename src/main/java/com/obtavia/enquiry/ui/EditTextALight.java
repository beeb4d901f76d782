/*
 * Every constructor applies one font file from the app's assets, so the face is set whether the
 * view is built in code or inflated from XML. If the asset is missing, createFromAsset throws
 * while the view is being constructed.
 */
package com.obtavia.enquiry.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText set in the app's light font, read from assets.
 */
public class EditTextALight extends AppCompatEditText {

    public EditTextALight(Context context) {
        super(context);
        init(context);
    }

    public EditTextALight(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EditTextALight(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Loads a new Typeface on each call, so every instance reads the file again.
     */
    private void init(Context context) {
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Avenir-Light.ttf"));
    }
}
