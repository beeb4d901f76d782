/*
 * Extends the platform MediaController with an extra image button placed at the right edge of its
 * frame, vertically centred. The button's right margin depends on a flag set through
 * setOnItemClickListener. A tap on the button calls setLeadObjectId on the stored LeadsObject.
 */
package com.obtavia.enquiry.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;

import com.obtavia.enquiry.R;
import com.obtavia.enquiry.adapter.LeadsObject;

public class FullScreenMediaController extends MediaController {
    public ImageView fullScreen;
    boolean isFullScreenView = true;
    LeadsObject onItemClickListener;
    /**
     * Call this before setAnchorView, because the flag is read only when the button is laid out
     * there; setting it later leaves the margin unchanged.
     */
    public void setOnItemClickListener(LeadsObject itemClickListener, boolean isFullScreen) {
        this.onItemClickListener = itemClickListener;
        this.isFullScreenView = isFullScreen;
    }

    public FullScreenMediaController(Context context) {
        super(context);
    }

    public void setAnchorView(View view) {
        super.setAnchorView(view);
        // Each call creates and adds a fresh ImageView and repoints fullScreen at it.
        fullScreen = new ImageView(super.getContext());
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        frameParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        // Margins in FrameLayout.LayoutParams are raw pixels, so 10, 20 and 80 are not scaled for
        // screen density.
        frameParams.bottomMargin = 10;
        if (isFullScreenView) {
            frameParams.rightMargin = 20;
        } else {
            frameParams.rightMargin = 80;
        }
        addView(fullScreen, frameParams);

        if (isFullScreenView) {
            fullScreen.setImageResource(R.drawable.scale_screen);
        } else {
            fullScreen.setImageResource(R.drawable.scale_screen);
        }
        fullScreen.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onItemClickListener.setLeadObjectId("");
            }
        });
    }

}
