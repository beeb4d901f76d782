package com.obtavia.enquiry.ui;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

/**
 * The frame source of GifImageView: hands the decoding to Glide's GIF decoder. getNextFrame gives
 * the current frame, and advance moves on to the next one, wrapping after the last.
 */
public class GifDecoder {

    private final StandardGifDecoder decoder = new StandardGifDecoder(new SimpleBitmapProvider());

    /**
     * Parses the whole GIF and puts the decoder on the first frame. Returns one of Glide's
     * GifDecoder.STATUS_* values (0 when the header parsed).
     */
    public int read(byte[] data) {
        GifHeader header = new GifHeaderParser().setData(data).parseHeader();
        decoder.setData(header, data);
        // Glide's decoder starts before the first frame; GifImageView asks for a frame first and
        // advances after it. Glide's advance divides by the frame count, hence the check.
        if (header.getNumFrames() > 0) {
            decoder.advance();
        }
        return header.getStatus();
    }

    public int getFrameCount() {
        return decoder.getFrameCount();
    }

    /**
     * A new Bitmap of the current frame, or null when the data could not be decoded.
     */
    public Bitmap getNextFrame() {
        return decoder.getNextFrame();
    }

    public void advance() {
        decoder.advance();
    }

    /**
     * The current frame's delay in milliseconds.
     */
    public int getNextDelay() {
        return decoder.getNextDelay();
    }

    public int getWidth() {
        return decoder.getWidth();
    }

    public int getHeight() {
        return decoder.getHeight();
    }

    /**
     * Gives Glide's decoder plain new bitmaps and arrays; nothing is pooled, so releasing leaves
     * them to the garbage collector.
     */
    private static class SimpleBitmapProvider implements com.bumptech.glide.gifdecoder.GifDecoder.BitmapProvider {

        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
        }
    }
}
