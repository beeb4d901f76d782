// Stand-in for MPAndroidChart 3.1 (not served here): keeps what it is given, draws a plain view.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

/** The palettes FirstGraphFragment chains for its slices: plain, distinct colours of the stand-in's own. */
public class ColorTemplate {
    public static final int[] VORDIPLOM_COLORS = {Color.RED, Color.GREEN, Color.BLUE};
    public static final int[] JOYFUL_COLORS = {Color.MAGENTA, Color.CYAN, Color.YELLOW};
    public static final int[] COLORFUL_COLORS = {Color.rgb(128, 0, 0), Color.rgb(0, 128, 0), Color.rgb(0, 0, 128)};
    public static final int[] LIBERTY_COLORS = {Color.rgb(128, 0, 128), Color.rgb(0, 128, 128), Color.rgb(128, 128, 0)};
    public static final int[] PASTEL_COLORS = {Color.rgb(255, 128, 0), Color.rgb(128, 0, 255), Color.GRAY};

    public static int getHoloBlue() {
        return Color.rgb(0, 160, 220);
    }
}
