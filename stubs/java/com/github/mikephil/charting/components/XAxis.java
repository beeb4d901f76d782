// Stand-in for MPAndroidChart 3.1 (not served here): keeps what it is given, draws a plain view.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { BOTTOM }

    public void setPosition(XAxisPosition position) {
    }
}
