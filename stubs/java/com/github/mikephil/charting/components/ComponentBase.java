// Stand-in for MPAndroidChart 3.1 (not served here): keeps what it is given, draws a plain view.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    public void setEnabled(boolean enabled) {
    }

    public void setTextSize(float size) {
    }

    public void setYOffset(float offset) {
    }
}
