/*
 * Loads images into ImageViews through Glide with different cache settings, and decodes a local
 * image file into a downscaled, orientation-corrected Bitmap. The Glide helpers start an
 * asynchronous request and return at once. The decoder reads the image bounds first, gets a sample
 * size from CardActivity, decodes at that size, then rotates the result by the angle in the file's
 * EXIF orientation tag.
 */
package com.obtavia.enquiry;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.obtavia.enquiry.activity.CardActivity;

import java.io.IOException;

public class GlideUtil {
    /**
     * Only this helper catches errors, including OutOfMemoryError, raised while the request is set
     * up; the other loaders let them reach the caller.
     */
    public static void loadImage(Context context, String imagePath, ImageView view, int errorDrawable, int placeHolder) {
        try {
            Glide.with(context)
                    .load(imagePath)
                    .error(errorDrawable)
                    .placeholder(placeHolder)
                    .into(view);

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The memory and disk caches are both turned off, so each call loads the image again from its
     * source.
     */
    public static void loadImageWithSkipCaches(Context context, String imagePath, ImageView view, int errorDrawable, int placeHolder) {

        Glide.with(context)
                .load(imagePath)
                .apply(new RequestOptions()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .error(errorDrawable)
                        .placeholder(placeHolder))
                .into(view);
    }

    /**
     * The memory cache may be used, but disk caching is off, so a restart or a memory-cache
     * eviction loads the image again.
     */
    public static void loadImageWithCaches(Context context, String imagePath, ImageView view, int errorDrawable, int placeHolder) {

        Glide.with(context)
                .load(imagePath)
                .apply(new RequestOptions()
                        .error(errorDrawable)
                        .placeholder(placeHolder)
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.NONE))
                .into(view);
    }

    /**
     * No placeholder or error drawable is set, so the view shows nothing extra while loading or
     * when loading fails.
     */
    public static void loadImageWithCaches(Context context, String imagePath, ImageView view) {
        Glide.with(context)
                .load(imagePath)
                .apply(new RequestOptions()
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.NONE))
                .into(view);
    }

    /**
     * Returns null on any failure: out of memory, an unreadable file, or an EXIF read or parse
     * error.
     */
    public static Bitmap decodeSampledBitmapFromResource(String imagePath, int reqWidth, int reqHeight) {

        Bitmap bMap = null;
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds true, this call fills outWidth and outHeight without
            // allocating pixels, which the sample-size step then uses.
            BitmapFactory.decodeFile(imagePath, options);

            // Calculate inSampleSize
            options.inSampleSize = CardActivity.calculateInSampleSize(options, reqWidth, reqHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            try {
                // On OutOfMemoryError bMap stays null, so the method returns null instead of
                // throwing.
                bMap = BitmapFactory.decodeFile(imagePath, options);
            } catch (OutOfMemoryError exception) {
                // leave the bitmap null so nothing is returned
            }

            if (bMap != null) {
                ExifInterface exif = new ExifInterface(imagePath);
                String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                // A missing tag counts as normal orientation; a tag that isn't a number throws
                // NumberFormatException, and the outer catch turns that into null.
                int orientation = orientString != null ? Integer.parseInt(orientString) : ExifInterface.ORIENTATION_NORMAL;
                // Only the three rotation values map to an angle; any other orientation value
                // keeps 0, so the image is not turned.
                int rotationAngle = 0;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    rotationAngle = 90;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    rotationAngle = 180;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    rotationAngle = 270;
                }
                Matrix matrix = new Matrix();
                // The pivot is the bitmap's center, so for example a 90-degree tag turns the image
                // a quarter turn about its middle.
                matrix.setRotate(rotationAngle, (float) bMap.getWidth() / 2, (float) bMap.getHeight() / 2);
                // The filter flag smooths the pixels resampled by the rotation.
                return Bitmap.createBitmap(bMap, 0, 0, options.outWidth, options.outHeight, matrix, true);
            }
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }
}
