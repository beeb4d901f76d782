// Stand-in for MPAndroidChart 3.1 (not served here): keeps what it is given, draws a plain view.
package com.github.mikephil.charting.data;

public class PieData extends ChartData<PieDataSet> {
    public PieData(PieDataSet dataSet) {
        addDataSet(dataSet);
    }

    public PieDataSet getDataSet() {
        return getDataSets().get(0);
    }
}
