/*
 * Shows, for the school kept in preferences, a combined chart of enquiry and admission counts per
 * class. onCreateView binds the progress bar, loading text and chart, then getDataForClass calls a
 * Parse cloud function with the school id and swaps the loading views for the chart when the reply
 * arrives. The reply's parallel lists of class names, enquiry counts and admission counts are
 * filtered and their labels shortened. They then go to lineAndBarChart, which gives one invisible
 * x point per class, and to generateBarData, which builds two grouped bar sets. Both end up in one
 * CombinedData whose x values the axis formatter maps back to class names.
 */
package com.obtavia.enquiry.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThirdGraphFragment extends Fragment{

    /**
     * The chart, progress bar and loading text are toggled together: a request shows the last two
     * and hides the chart, and any reply reverses that.
     */
    private CombinedChart mChart;
    private ProgressBar progress;
    private TextView loadText;
    private EnquiryPreferences enquiryPreferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.combined_chart_graph, container, false);

        mChart = rootView.findViewById(R.id.chart);
        progress = rootView.findViewById(R.id.load_progress);
        loadText = rootView.findViewById(R.id.loadText);
        // All four fields must be set before getDataForClass runs, since it uses each of them
        // straight away.
        enquiryPreferences = new EnquiryPreferences(getActivity().getApplicationContext());
        getDataForClass();
        return rootView;
    }


    /**
     * Starts the request and returns at once; everything about the chart happens later in the
     * callback, and calling it again repeats the request and rebuilds the chart data.
     */
    public void getDataForClass(){
        Map<String, Object> variables = new HashMap<>();
        // The school id from preferences is the only parameter sent to the cloud function.
        variables.put("schoolId", enquiryPreferences.getSchoolID());
        progress.setVisibility(View.VISIBLE);
        loadText.setVisibility(View.VISIBLE);
        mChart.setVisibility(View.GONE);
        ParseCloud.callFunctionInBackground("function_getEnquiryDataByClassName", variables, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                try {
                    // The loading views are hidden before any check, so an error or an unusable
                    // reply still leaves the chart showing, empty.
                    progress.setVisibility(View.GONE);
                    loadText.setVisibility(View.GONE);
                    mChart.setVisibility(View.VISIBLE);
                    // Only a reply that came back without error and as a map is drawn; anything
                    // else ends the callback with nothing drawn.
                    if (e == null && object instanceof HashMap){
                        HashMap<String, Object> hashMap = (HashMap<String, Object>) object;
                        // The three lists are parallel: index i of each refers to the same class.
                        List<String> classNames = (List<String>) hashMap.get("classNames");
                        List<Integer> enquiryCount =  (List<Integer>) hashMap.get("enquiryCount");
                        List<Integer> admissionCount =  (List<Integer>) hashMap.get("admissionCount");

                        // Missing lists or an empty class list end the callback with the chart
                        // unchanged.
                        if (admissionCount == null || enquiryCount == null || classNames == null || classNames.size() <= 0){
                            return;
                        }


                        // With many classes, keep only those that have enquiries
                        if (admissionCount.size() >= 10){

                            // The rebuilt lists keep only indexes with a positive enquiry count
                            // and a class name, and a null admission count becomes 0; for example
                            // 12 classes of which 3 have no enquiries leave 9. Below 10 classes
                            // nothing is dropped, and null counts become 0 later in
                            // generateBarData.
                            List<String> classNameList = new ArrayList();
                            List<Integer> enquiryCountList = new ArrayList();
                            List<Integer> admissionCountList = new ArrayList();

                            // Iteration follows enquiryCount's length, so class names past its end
                            // are not carried over.
                            for (int i = 0; i < enquiryCount.size(); i ++){
                                if (enquiryCount.get(i) == null || enquiryCount.get(i) <= 0 || classNames.size() <= i || classNames.get(i) == null){
                                    continue;
                                }
                                if (enquiryCount.get(i) == null){
                                    enquiryCountList.add(0);
                                }else{
                                    enquiryCountList.add(enquiryCount.get(i));
                                }
                                if (admissionCount.get(i) == null){
                                    admissionCountList.add(0);
                                }else{
                                    admissionCountList.add(admissionCount.get(i));
                                }
                                classNameList.add(classNames.get(i));
                            }
                            classNames = classNameList;
                            enquiryCount = enquiryCountList;
                            admissionCount = admissionCountList;
                        }

                        // Labels longer than 15 characters keep only their first 15, so a
                        // 20-character name loses its last 5. A missing name (a JSON null in the
                        // reply) shows no label.
                        for (int i = 0; i < classNames.size(); i ++){
                            if (!(classNames.get(i) instanceof String)){
                                classNames.set(i, "");
                            } else if (classNames.get(i).length() > 15){
                                classNames.set(i, classNames.get(i).substring(0, 15));
                            }
                        }

                        CombinedData combinedData = new CombinedData();

                        // The line data supplies one x value per class label; the bars are added
                        // as a second data type in the same CombinedData.
                        combinedData.setData(lineAndBarChart(classNames));
                        combinedData.setData(generateBarData(enquiryCount, admissionCount));


                        Legend legend = mChart.getLegend();
                        legend.setWordWrapEnabled(true);
                        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
                        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
                        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
                        legend.setDrawInside(false);

                        // Disable right axis
                        YAxis right = mChart.getAxisRight();
                        right.setDrawGridLines(false);
                        right.setAxisMinimum(0);
                        right.setEnabled(false);

                        // Specify left axis properties
                        YAxis left = mChart.getAxisLeft();
                        left.setDrawGridLines(false);
                        // Starting the left axis at 0 makes bar heights measure from zero.
                        left.setAxisMinimum(0);


                        // Specify x-axis properties
                        XAxis xAxis = mChart.getXAxis();
                        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                        // The axis starts at 0, where groupBars places the first group, and
                        // granularity 1 gives at most one label per whole x value.
                        xAxis.setAxisMinimum(0);
                        xAxis.setGranularity(1);
                        // classNames was reassigned above, so the anonymous formatter needs this
                        // final copy.
                        final List<String> finalClassNames = classNames;

                        xAxis.setValueFormatter(new ValueFormatter() {
                            @Override
                            public String getAxisLabel(float value, AxisBase axis) {
                                // The axis value is cast to int and taken modulo the number of
                                // names, so with 5 classes the value 6 shows the label at index 1.
                                return finalClassNames.get((int) value % finalClassNames.size());
                            }
                        });
                        // One unit past the largest x in the data leaves room for the last class's
                        // bar group.
                        xAxis.setAxisMaximum(combinedData.getXMax() + 1);


                        // Hide description text
                        Description description = mChart.getDescription();
                        description.setEnabled(false);

                        // Add data to chart
                        mChart.setData(combinedData);


                        mChart.setVisibleXRange(4, 0);

                        // Redraws the chart with the newly set data.
                        mChart.invalidate();


                    }
                }catch(Exception ex){
                    // Any exception while building the chart is printed, and the chart keeps
                    // whatever state it had reached.
                    ex.printStackTrace();
                }
            }
        });
    }

    // Invisible line data that gives one x position per class
    public LineData lineAndBarChart(List<String> classNames){

        LineData lineData = new LineData();
        ArrayList<Entry> entries = new ArrayList<>();
        // Entry i sits at x = i and y = 0, so the x values run from 0 to size - 1, matching the
        // label indexes.
        for (int index = 0; index < classNames.size(); index ++){
            entries.add(new Entry(index, 0));
        }

        LineDataSet set = new LineDataSet(entries,"");
        // Fully transparent colours, zero width and zero-size value text keep the set unseen while
        // it still sets the x range.
        set.setColor(Color.argb(0, 0, 0, 0));
        set.setLineWidth(0f);
        set.setCircleColor(Color.argb(0, 0, 0, 0));
        set.setCircleRadius(0f);
        set.setDrawCircles(false);
        set.setFillColor(Color.argb(0, 0, 0, 0));
        set.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        set.setDrawValues(true);
        set.setValueTextSize(0f);
        set.setValueTextColor(Color.argb(0, 0, 0, 0));
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        lineData.addDataSet(set);

        return lineData;

    }

    /**
     * Builds the enquiry and admission bar sets from lists that may hold nulls, which are drawn as
     * 0. Every entry is created at x 0 because groupBars below repositions them: with bar width
     * 0.4, bar space 0.05 and group space 0.1, each group takes (0.4 + 0.05) × 2 + 0.1 = 1.0 x
     * unit, so group i starts at x = i, one group per class.
     */
    private BarData generateBarData(List<Integer> enquiryCount, List<Integer> admissionCount) {

        ArrayList<BarEntry> enquiryEntries = new ArrayList<>();
        ArrayList<BarEntry> admissionEntries = new ArrayList<>();

        // The two loops run separately, so each set gets as many entries as its own list has.
        for (int classDataIndex = 0; classDataIndex < enquiryCount.size(); classDataIndex ++){

            int count = enquiryCount.get(classDataIndex) != null ? enquiryCount.get(classDataIndex) : 0;
            BarEntry barEntry = new BarEntry(0, count);
            enquiryEntries.add(barEntry);

        }
        for (int classDataIndex = 0; classDataIndex < admissionCount.size(); classDataIndex ++){

            int count = admissionCount.get(classDataIndex) != null ? admissionCount.get(classDataIndex) : 0;
            BarEntry barEntry = new BarEntry(0, count);
            admissionEntries.add(barEntry);

        }

        BarDataSet enquiryCountSet = new BarDataSet(enquiryEntries, "Enquires");
        BarDataSet admissionCountSet = new BarDataSet(admissionEntries, "Admissions");

        enquiryCountSet.setColor(getResources().getColor(R.color.pink_child_dev));
        enquiryCountSet.setValueTextColor(Color.rgb(0, 0, 0));
        // A value text size of 0 hides the number above each bar.
        enquiryCountSet.setValueTextSize(0f);
        enquiryCountSet.setAxisDependency(YAxis.AxisDependency.LEFT);

        admissionCountSet.setColor(Color.rgb(60, 220, 78));
        admissionCountSet.setValueTextColor(Color.rgb(0, 0, 0));
        admissionCountSet.setValueTextSize(0f);
        admissionCountSet.setAxisDependency(YAxis.AxisDependency.LEFT);

        float barSpace = 0.05f;
        float barWidth = 0.4f; // x2 dataset



        BarData d = new BarData(enquiryCountSet, admissionCountSet);
        d.setBarWidth(barWidth);

        // make this BarData object grouped
        d.groupBars(0f, 0.1f, barSpace);
        return d;
    }

}
