/*
 * A full-screen progress dialog that plays the loader.gif asset through a GifImageView, with an
 * optional message line. The ctor factories return an indeterminate, non-cancelable instance. The
 * asset is loaded in onCreate, which the dialog runs during its first show. setBytes there cannot
 * start the animation because the view is not yet animating, so show calls startAnimation
 * afterwards and dismiss stops it again.
 */
package com.obtavia.enquiry.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.obtavia.enquiry.R;

import java.io.IOException;
import java.io.InputStream;

public class PageLoader extends ProgressDialog {
    private TextViewALight progressmessage;
    GifImageView gifImageView;
    private String progressString = "";

    private Context context;
    public PageLoader(){
        super(null, R.style.activity_page_loader);
    }
    public PageLoader(Context context) {
        super(context, R.style.activity_page_loader);
        this.context = context;
    }
    public PageLoader(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    /**
     * Unlike the other constructors, this one passes no theme, so the dialog uses the context's
     * default dialog theme instead of activity_page_loader.
     */
    public PageLoader(Context context, String progressString) {
        super(context);
        this.context = context;
        this.progressString = progressString;
    }

    public static ProgressDialog ctor(Context context) {
        PageLoader dialog = new PageLoader(context);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        return dialog;
    }

    public static ProgressDialog ctor(Context context, String progressString) {
        PageLoader dialog = new PageLoader(context, progressString);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        return dialog;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_loader);
        this.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        try {
            InputStream inputStream = context.getAssets().open("loader.gif");
            int size = inputStream.available();
            byte[] bytes = new byte[size];
            inputStream.read(bytes);
            inputStream.close();
            gifImageView = (GifImageView) findViewById(R.id.animation);
            gifImageView.setBytes(bytes);
            // The message view is looked up only when a non-empty string was given, so setText has
            // an effect only on dialogs built with such a string.
            if (progressString.length() > 0) {
                progressmessage = (TextViewALight) findViewById(R.id.progressmessage);
                progressmessage.setText(progressString);
                progressmessage.setVisibility(View.VISIBLE);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void show() {
        super.show();
        // Cancelable is forced off on every show, whatever was set since construction.
        setCancelable(false);
        // Fallback for when onCreate left no GifImageView, for example after its asset read threw.
        if (gifImageView == null) {
            try {
                InputStream inputStream = context.getAssets().open("loader.gif");

                int size = inputStream.available();
                byte[] bytes = new byte[size];
                inputStream.read(bytes);
                inputStream.close();

                gifImageView = (GifImageView) findViewById(R.id.animation);
                gifImageView.setBytes(bytes);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // A later show after dismiss restarts the thread here, reusing the decoder loaded the
        // first time.
        gifImageView.startAnimation();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (gifImageView != null) {
            // Stops the worker thread so it does not keep decoding frames while the dialog is
            // hidden.
            gifImageView.stopAnimation();
        }
    }

    public void setText(String value) {
        if (progressmessage != null)
            progressmessage.setText(value);
    }
}
