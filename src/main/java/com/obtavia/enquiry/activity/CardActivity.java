package com.obtavia.enquiry.activity;

import android.graphics.BitmapFactory;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Holds the bitmap sample-size computation that GlideUtil uses when decoding picked photos.
 */
public class CardActivity extends AppCompatActivity {

    /**
     * The largest power of two that keeps both decoded sides at least the requested size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
