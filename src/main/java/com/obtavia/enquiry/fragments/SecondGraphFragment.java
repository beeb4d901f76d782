/*
 * Fetches this year's monthly enquiry and admission counts for the current school and draws them
 * as grouped bars on a combined chart. onCreateView finds the views and creates the preferences,
 * then starts getDataForMonthly, which shows the loading views, hides the chart and calls the
 * Parse cloud function in the background. The callback restores the chart and, only when the reply
 * is a map holding both count lists, merges an invisible line set from lineAndBarChart with the
 * grouped bars from generateBarData. It then styles the legend and axes and hands the data to the
 * chart; any exception thrown there is printed and the chart stays empty.
 */
package com.obtavia.enquiry.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecondGraphFragment extends Fragment {

    private CombinedChart mChart;

    private EnquiryPreferences enquiryPreferences;
    private ProgressBar progress;
    private TextView loadText;

    /**
     * X-axis labels, picked by the integer x value modulo 12, so a label index of 13 shows "
     * Feb".
     */
    private final String[] mMonths = {
        "  Jan", "  Feb", "  Mar",
        "  Apr", "  May", "  Jun",
        "  Jul", "  Aug", "  Sep",
        "  Oct", "  Nov", "  Dec"
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.combined_chart_graph, container, false);
        mChart = (CombinedChart) view.findViewById(R.id.chart);
        progress = view.findViewById(R.id.load_progress);
        loadText = view.findViewById(R.id.loadText);

        // Must exist before getDataForMonthly runs, because that method reads the school id from
        // it.
        enquiryPreferences = new EnquiryPreferences(getActivity().getApplicationContext());

        // Runs after the views are looked up, since it toggles their visibility straight away.
        getDataForMonthly();

        return view;
    }

    public void getDataForMonthly(){
        Map<String, Object> params = new HashMap<>();
        params.put("schoolId", enquiryPreferences.getSchoolID());
        // The year goes to the cloud function as a decimal string, not a number.
        params.put("year", String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));

        progress.setVisibility(View.VISIBLE);
        loadText.setVisibility(View.VISIBLE);
        // The chart stays hidden until the callback has a reply to show.
        mChart.setVisibility(View.GONE);

        ParseCloud.callFunctionInBackground("function_getEnquiryDataMonthly", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object response, ParseException e) {
                try{
                    // These run before the error check, so the loading views are cleared whether
                    // the call succeeded or failed.
                    progress.setVisibility(View.GONE);
                    loadText.setVisibility(View.GONE);
                    mChart.setVisibility(View.VISIBLE);

                    // Any other reply, or an error, leaves the chart visible but without data.
                    if(e==null&&response instanceof HashMap){

                        HashMap dataMap = (HashMap) response;
                        // generateBarData unboxes each element as an Integer, so a list of another
                        // numeric type throws ClassCastException there, which the catch below
                        // absorbs.
                        List<Integer> admissionCount = (List) dataMap.get("admissionCount");
                        List<Integer> enquiryCount = (List) dataMap.get("enquiryCount");

                        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Avenir-Light.ttf");

                        if(admissionCount!=null && enquiryCount != null) {
                            CombinedData data = new CombinedData();

                            // The line set contributes one x position per admission entry at y 0;
                            // the bars carry the visible counts.
                            data.setData(lineAndBarChart(admissionCount));
                            data.setData(generateBarData(enquiryCount, admissionCount));

                            Legend l = mChart.getLegend();
                            l.setWordWrapEnabled(true);
                            l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
                            l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
                            l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
                            l.setDrawInside(false);

                            YAxis rightAxis = mChart.getAxisRight();
                            rightAxis.setDrawGridLines(false);
                            rightAxis.setAxisMinimum(0f);
                            // Both datasets use the left axis, so the right one is only hidden.
                            rightAxis.setEnabled(false);

                            YAxis leftAxis = mChart.getAxisLeft();
                            leftAxis.setDrawGridLines(false);
                            leftAxis.setAxisMinimum(0f);

                            XAxis xAxis = mChart.getXAxis();
                            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                            // Matches the start x of 0 passed to groupBars, so the first group
                            // sits at the left edge.
                            xAxis.setAxisMinimum(0f);
                            // Keeps labels on whole numbers, one per group, since each group spans
                            // exactly one x unit.
                            xAxis.setGranularity(1f);
                            xAxis.setValueFormatter(new ValueFormatter() {
                                @Override
                                public String getAxisLabel(float value, AxisBase axis) {
                                    // The cast truncates, so 2.0 gives index 2, "  Mar".
                                    return mMonths[(int) value % mMonths.length];
                                }
                            });

                            // Taken from the merged data so the last group's bars, placed right of
                            // their whole-number x, stay inside the axis.
                            xAxis.setAxisMaximum(data.getXMax());

                            mChart.getDescription().setEnabled(false);
                            mChart.setData(data);
                            mChart.setVisibleXRange(4, 0);
                            // Forces a redraw with the new data.
                            mChart.invalidate();
                        }

                    }

                } catch (Exception ex){
                    ex.printStackTrace();
                }

            }
        });

    }

    /**
     * Builds a line set with an entry at x 0, 1, … n-1 and y 0 for each list item. Its line,
     * circles, fill and value text are all fully transparent or zero-sized, so nothing of it is
     * visible.
     */
    public LineData lineAndBarChart(List<Integer> values){
        LineData d = new LineData();

        ArrayList<Entry> entries = new ArrayList<Entry>();

        for (int index = 0; index < values.size(); index++)
            entries.add(new Entry(index, 0f));

        LineDataSet set = new LineDataSet(entries, "");
        set.setColor(Color.argb(0,0,0,0));
        set.setLineWidth(0f);
        set.setCircleColor(Color.argb(0,0,0,0));
        set.setCircleRadius(0f);
        set.setDrawCircles(false);
        set.setFillColor(Color.argb(0,0,0,0));
        set.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        set.setDrawValues(true);
        set.setValueTextSize(0f);
        set.setValueTextColor(Color.argb(0,0,0,0));
        set.setAxisDependency(YAxis.AxisDependency.LEFT);

        d.addDataSet(set);

        return d;
    }
    /**
     * Builds one bar set per list; every entry is created at x 0 because groupBars below assigns
     * the real x positions.
     */
    private BarData generateBarData(List<Integer> enquiryCount, List<Integer> admissionCount) {

        ArrayList<BarEntry> enquiryEntries = new ArrayList<BarEntry>();
        ArrayList<BarEntry> admissionEntries = new ArrayList<BarEntry>();

        //ADDING ENQUIRY COUNT INTO ONE SET AND ADMISSION COUNT INTO ANOTHER SET
        for (int index = 0; index < enquiryCount.size(); index++)
            enquiryEntries.add(new BarEntry(0f, enquiryCount.get(index)));

        // Each set gets as many entries as its own list, so the two lists may differ in length.
        for (int index = 0; index < admissionCount.size(); index++)
            admissionEntries.add(new BarEntry(0f, admissionCount.get(index)));

        BarDataSet enquiryCountSet = new BarDataSet(enquiryEntries, "Enquires");
        BarDataSet admissionCountSet = new BarDataSet(admissionEntries, "Admissions");

        enquiryCountSet.setColor(Color.rgb(61, 165, 255));
        enquiryCountSet.setValueTextColor(Color.rgb(0, 0, 0));
        enquiryCountSet.setValueTextSize(0f);
        enquiryCountSet.setAxisDependency(YAxis.AxisDependency.LEFT);

        admissionCountSet.setColor(Color.rgb(60, 220, 78));
        admissionCountSet.setValueTextColor(Color.rgb(0, 0, 0));
        admissionCountSet.setValueTextSize(0f);
        admissionCountSet.setAxisDependency(YAxis.AxisDependency.LEFT);

        float groupSpace = 0.1f;
        float barSpace = 0.05f; // x2 dataset
        float barWidth = 0.4f; // x2 dataset
        // (0.4 + 0.05) * 2 + 0.1 = 1.00 -> interval per "group"

        BarData d = new BarData(enquiryCountSet, admissionCountSet);
        // groupBars reads the bar width from this data, so it must be set first.
        d.setBarWidth(barWidth);
        // make this BarData object grouped
        d.groupBars(0f, groupSpace, barSpace); // start at x = 0

        return d;
    }
}
