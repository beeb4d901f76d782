// Stand-in for MPAndroidChart 3.1 (not served here): keeps what it is given, draws a plain view.
package com.github.mikephil.charting.data;

public class BarData extends ChartData<BarDataSet> {
    private float barWidth = 0.85f;

    public BarData(BarDataSet... dataSets) {
        for (BarDataSet set : dataSets)
            addDataSet(set);
    }

    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
    }

    /** Places entry i of set s in group i, starting at fromX: groups side by side, sets side by side within. */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        float groupWidth = getDataSets().size() * (barWidth + barSpace) + groupSpace;
        for (int s = 0; s < getDataSets().size(); s++) {
            BarDataSet set = getDataSets().get(s);
            for (int i = 0; i < set.getEntryCount(); i++)
                set.getEntryForIndex(i).setX(fromX + i * groupWidth + groupSpace / 2f
                        + s * (barWidth + barSpace) + (barWidth + barSpace) / 2f);
        }
    }
}
