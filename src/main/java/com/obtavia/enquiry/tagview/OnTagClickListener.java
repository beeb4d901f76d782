package com.obtavia.enquiry.tagview;

/**
 * Told which chip of a TagView was tapped: its position in getTags() and the tag itself.
 */
public interface OnTagClickListener {
    void onTagClick(int position, Tag tag);
}
