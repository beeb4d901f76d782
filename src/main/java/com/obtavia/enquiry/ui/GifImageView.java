/*
 * Animates a decoded GIF by running the decoder on a background thread and posting each frame to
 * the main thread for display. setBytes parses the bytes into a GifDecoder, and startAnimation
 * sets the animating flag. A thread starts only once both hold and no thread is recorded, so the
 * two calls work in either order. The loop replays the frames until the flag drops, and it can
 * pass each frame through a callback that may replace it. clear arranges for the next thread to
 * release the last frame and the decoder instead of animating.
 */
package com.obtavia.enquiry.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatImageView;

public class GifImageView extends AppCompatImageView implements Runnable {

    public interface OnFrameAvailable {
        Bitmap onFrameAvailable(Bitmap bitmap);
    }

    private static final String TAG = "GifDecoderView"; //$NON-NLS-1$
    /**
     * Bound to the main looper so posted runnables can touch the view, which Android allows only
     * on the UI thread.
     */
    private final Handler handler;
    private Thread animationThread;
    private GifDecoder gifDecoder;
    private Bitmap tmpBitmap;
    private boolean animating;
    private boolean shouldClear;
    private OnFrameAvailable frameCallback = null;
    /**
     * Any value above zero overrides each frame's own GIF delay; the default -1 keeps the
     * per-frame delays.
     */
    private long framesDisplayDuration = -1;

    /**
     * Instantiates a new GifImageView.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.handler = new Handler(Looper.getMainLooper());
    }

    public GifImageView(Context context) {
        super(context);
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Sets the bytes.
     *
     * @param bytes the new bytes
     */
    public void setBytes(byte[] bytes) {
        gifDecoder = new GifDecoder();
        try {
            // If decoding throws OutOfMemoryError, the view is left without a decoder, and
            // canStart stays false until a later setBytes succeeds.
            gifDecoder.read(bytes);
        } catch (OutOfMemoryError e) {
            gifDecoder = null;
            Log.e(TAG, e.getMessage(), e);
            return;
        }

        // The thread starts here only if startAnimation was already called; otherwise
        // startAnimation starts it later.
        if (canStart()) {
            animationThread = new Thread(this);
            animationThread.start();
        }
    }

    /**
     * Gets the frames display duration.
     *
     * @return the frames display duration
     */
    public long getFramesDisplayDuration() {
        return framesDisplayDuration;
    }

    /**
     * Sets the frames display duration.
     *
     * @param framesDisplayDuration the new frames display duration
     */
    public void setFramesDisplayDuration(long framesDisplayDuration) {
        this.framesDisplayDuration = framesDisplayDuration;
    }

    /**
     * Start animation.
     */
    public void startAnimation() {
        animating = true;

        if (canStart()) {
            animationThread = new Thread(this);
            animationThread.start();
        }
    }

    /**
     * Checks if is animating.
     *
     * @return true, if is animating
     */
    public boolean isAnimating() {
        return animating;
    }

    /**
     * Stop animation.
     */
    public void stopAnimation() {
        animating = false;

        if (animationThread != null) {
            animationThread.interrupt();
            // The interrupt ends run at its sleep. Clearing the reference lets canStart allow a
            // new thread.
            animationThread = null;
        }
    }

    /**
     * Clear.
     */
    public void clear() {
        animating = false;
        shouldClear = true;
        stopAnimation();
    }

    private boolean canStart() {
        return animating && gifDecoder != null && animationThread == null;
    }

    /**
     * Requires a decoder, meaning a successful setBytes not yet followed by the cleanup that clear
     * triggers.
     */
    public int getGifWidth() {
        return gifDecoder.getWidth();
    }

    public int getGifHeight() {
        return gifDecoder.getHeight();
    }

    public void run() {
        // Set by clear: the first thread started afterwards does no animating and only hands the
        // release work to the main thread.
        if (shouldClear) {
            handler.post(cleanupRunnable);
            return;
        }

        final int n = gifDecoder.getFrameCount();
        do {
            for (int i = 0; i < n; i++) {
                if (!animating) {
                    break;
                }

                try {
                    Bitmap bitmap = gifDecoder.getNextFrame();
                    tmpBitmap = bitmap;
                    if (frameCallback != null) {
                        // The callback's return value replaces the decoded frame, so returning
                        // null means updateResults shows nothing for that frame.
                        tmpBitmap = frameCallback.onFrameAvailable(bitmap);
                    }

                    if (!animating) {
                        break;
                    }
                    handler.post(updateResults);
                } catch (Exception e) {
                    Log.w(TAG, e);
                }

                if (!animating) {
                    break;
                }

                gifDecoder.advance();
                try {
                    // For example, framesDisplayDuration 100 gives 100 ms per frame whatever the
                    // file says, while -1 uses getNextDelay.
                    long delay = framesDisplayDuration > 0 ? framesDisplayDuration : gifDecoder.getNextDelay();
                    // The interrupt from stopAnimation ends this thread here, so after a quick stop
                    // and start only the new thread reads the decoder.
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    return;
                } catch (Exception ignored) {
                }
            }
        } while (animating);
    }

    private final Runnable updateResults = new Runnable() {
        public void run() {
            // A recycled bitmap is skipped because Android cannot draw a recycled bitmap.
            if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
                setImageBitmap(tmpBitmap);
            }
        }
    };

    private final Runnable cleanupRunnable = new Runnable() {

        public void run() {
            if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
                tmpBitmap.recycle();
            }

            tmpBitmap = null;
            gifDecoder = null;
            animationThread = null;
            shouldClear = false;
        }
    };

    public OnFrameAvailable getOnFrameAvailable() {
        return frameCallback;
    }

    public void setOnFrameAvailable(OnFrameAvailable frameProcessor) {
        this.frameCallback = frameProcessor;
    }
}
