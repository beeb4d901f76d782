/*
 * Keeps a list of Tag models and one child TextView for each, and adds and removes both together
 * so that index i in the list is child i. addTag builds each chip's look once from the tag's
 * fields, so later changes to a Tag do not restyle its chip. Measuring and layout share the flow
 * routine: onMeasure runs it to count the height and onLayout runs it to place the chips, so both
 * passes wrap rows at the same points.
 */
package com.obtavia.enquiry.tagview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A tag cloud: each Tag is a labelled chip coloured from its fields, laid out in rows that wrap at
 * the view's width. Child i is the chip of getTags().get(i).
 */
public class TagView extends ViewGroup {

    /**
     * Must stay parallel to the children; edits made through getTags() do not touch the views.
     */
    private final List<Tag> tags = new ArrayList<>();
    private OnTagClickListener onTagClickListener;
    /**
     * Six dp converted to pixels, e.g. 12 px at 2x density. It is the gap between chips and
     * between rows, and the unit of chip padding.
     */
    private final int spacing;

    public TagView(Context context) {
        this(context, null);
    }

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        onTagClickListener = listener;
    }

    /** The live list of the tags shown. */
    public List<Tag> getTags() {
        return tags;
    }

    public void addTag(final Tag tag) {
        TextView chip = new TextView(getContext());
        chip.setText(tag.text);
        chip.setTextColor(tag.tagTextColor);
        // A size of 0 or less keeps the TextView's default; setTextSize reads the value as
        // scale-independent pixels.
        if (tag.tagTextSize > 0) chip.setTextSize(tag.tagTextSize);
        // Horizontal padding is twice the vertical, i.e. 12 dp by 6 dp.
        chip.setPadding(2 * spacing, spacing, 2 * spacing, spacing);
        GradientDrawable background = new GradientDrawable();
        background.setColor(tag.layoutColor);
        background.setCornerRadius(tag.radius);
        // The stroke width is rounded to whole pixels, so 1.4 draws 1 px and 1.6 draws 2 px.
        if (tag.layoutBorderSize > 0) background.setStroke(Math.round(tag.layoutBorderSize), tag.layoutBorderColor);
        chip.setBackground(background);
        chip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The index is looked up at tap time, so it is still right after earlier chips
                // have been removed.
                if (onTagClickListener != null) onTagClickListener.onTagClick(indexOfChild(view), tag);
            }
        });
        tags.add(tag);
        addView(chip);
    }

    public void remove(int position) {
        // The list goes first, so an out-of-range position throws before any view is removed.
        tags.remove(position);
        removeViewAt(position);
    }

    public void removeAllTags() {
        tags.clear();
        removeAllViews();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit the rows never wrap, and the reported width falls back to 0 below.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        // Each chip gets at most the inner width, so a very long label wraps inside its chip
        // instead of running past the edge.
        int childSpec = MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).measure(childSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = flow(width, false);
        // resolveSize honours EXACTLY and AT_MOST specs, e.g. a flowed height of 90 under AT_MOST
        // 60 gives 60.
        setMeasuredDimension(resolveSize(width == Integer.MAX_VALUE ? 0 : width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        flow(r - l, true);
    }

    /** Places the chips left to right, starting a new row when one would pass the width; returns the height used. */
    private int flow(int width, boolean place) {
        int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View chip = getChildAt(i);
            int w = chip.getMeasuredWidth(), h = chip.getMeasuredHeight();
            // A new row starts only when the current row already has a chip and this one would
            // pass the right padding. A first chip wider than the row therefore stays on a row of
            // its own.
            if (x > getPaddingLeft() && x + w > width - getPaddingRight()) {
                x = getPaddingLeft();
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            if (place) chip.layout(x, y, x + w, y + h);
            x += w + spacing;
            rowHeight = Math.max(rowHeight, h);
        }
        // Adds the last row and the bottom padding; with no chips the result is just the top and
        // bottom padding.
        return y + rowHeight + getPaddingBottom();
    }
}
