// Stand-in for MPAndroidChart 3.1 (not served here): keeps what it is given, draws a plain view.
package com.github.mikephil.charting.formatter;

public class PercentFormatter extends ValueFormatter {
}
