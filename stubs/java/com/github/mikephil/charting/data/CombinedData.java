// Stand-in for MPAndroidChart 3.1 (not served here): keeps what it is given, draws a plain view.
package com.github.mikephil.charting.data;

public class CombinedData {
    private LineData lineData;
    private BarData barData;

    public void setData(LineData data) {
        lineData = data;
    }

    public void setData(BarData data) {
        barData = data;
    }

    public BarData getBarData() {
        return barData;
    }

    public float getXMax() {
        float max = -Float.MAX_VALUE;
        if (lineData != null) max = Math.max(max, lineData.getXMax());
        if (barData != null) max = Math.max(max, barData.getXMax());
        return max;
    }
}
