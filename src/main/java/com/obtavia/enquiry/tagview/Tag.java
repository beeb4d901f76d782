package com.obtavia.enquiry.tagview;

import java.io.Serializable;

/**
 * One chip of a TagView. Callers set the look through the public fields before adding it; lists of
 * tags travel through Bundles and broadcasts, hence Serializable.
 */
public class Tag implements Serializable {

    public String text;
    /**
     * The Parse objectId of the tag, or null for a tag made from text alone.
     */
    public String tagObjectId;
    /**
     * Corner radius in pixels.
     */
    public float radius;
    public int layoutColor;
    public int tagTextColor;
    public int layoutBorderColor;
    /**
     * Border width in pixels; 0 draws no border.
     */
    public float layoutBorderSize;
    public float tagTextSize;

    public Tag(String text) {
        this.text = text;
    }

    public Tag(String text, String tagObjectId) {
        this.text = text;
        this.tagObjectId = tagObjectId;
    }
}
