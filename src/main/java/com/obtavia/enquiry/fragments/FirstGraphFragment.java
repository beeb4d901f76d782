/*
 * Fetches enquiry counts per source type for the saved school from a Parse cloud function and
 * draws them as a pie chart of percentages. onCreateView inflates the views and starts the
 * request. The callback swaps the progress views for the chart, keeps lists of at most eight
 * sources as they are, and hands longer ones to setNewValues, which folds small sources into one
 * "Others" slice. Either path leaves the result in the shared sourceTypes and enquiryCount fields,
 * which the callback pairs by index into entries for setDataForPi. getSchoolLogo separately reads
 * the school's logo bytes from the local database.
 */
package com.obtavia.enquiry.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.MPPointF;
import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.model.School;
import com.obtavia.enquiry.util.DBUtil;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirstGraphFragment extends Fragment {

    private PieChart mPiChart;
    /**
     * Slice labels and their counts, matched by index; replaced on every response, either directly
     * or by setNewValues.
     */
    private List<String> sourceTypes;
    private List<Integer> enquiryCount;
    private EnquiryPreferences enquiryPreferences;
    private ProgressBar progress;
    private TextView loadText;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pi_graph, container, false);
        mPiChart = view.findViewById(R.id.piChart);
        progress = view.findViewById(R.id.load_progress);
        loadText = view.findViewById(R.id.loadText);
        enquiryPreferences = new EnquiryPreferences(getActivity().getApplicationContext());

        getDataForPiChart();
        return view;
    }

    public void getDataForPiChart() {
        Map<String, String> dimensions = new HashMap<String, String>();
        dimensions.put("schoolId", enquiryPreferences.getSchoolID());

        // The loading state stays until the callback runs. The callback reverses it whatever the
        // outcome, so a failed call leaves the chart visible without new data rather than the
        // spinner.
        progress.setVisibility(View.VISIBLE);
        loadText.setVisibility(View.VISIBLE);
        mPiChart.setVisibility(View.GONE);
        ParseCloud.callFunctionInBackground("function_getEnquiryDataBySourceType", dimensions, new FunctionCallback<Object>() {
            public void done(Object object, ParseException e) {
                try {
                    progress.setVisibility(View.GONE);
                    loadText.setVisibility(View.GONE);
                    mPiChart.setVisibility(View.VISIBLE);

                    if (e == null) {
                        if (object != null) {
                            // Only a map response is read, and it is expected to hold parallel
                            // lists under "sourceTypes" and "enquiryCount"; any other shape draws
                            // nothing.
                            if (object instanceof HashMap<?, ?>) {
                                HashMap<String, Object> map = (HashMap<String, Object>) object;
                                List<String> sourceList = (List<String>) map.get("sourceTypes");
                                List<Integer> countList = (List<Integer>) map.get("enquiryCount");

                                // Up to eight sources are charted exactly as returned, zero counts
                                // included; nine or more are trimmed and merged by setNewValues.
                                if (sourceList != null && sourceList.size() <= 8) {
                                    sourceTypes = sourceList;
                                    enquiryCount = countList;

                                } else {
                                    setNewValues(sourceList, countList);
                                }

                                ArrayList<PieEntry> entries = new ArrayList<>();
                                if (sourceTypes != null && enquiryCount != null) {
                                    // The entry count is the shorter list's length, so unmatched
                                    // trailing items are dropped: 5 sources with 4 counts give 4
                                    // slices.
                                    int count = sourceTypes.size() == enquiryCount.size() ? sourceTypes.size() : (sourceTypes.size() < enquiryCount.size() ? sourceTypes.size() : enquiryCount.size());

                                    for (int i = 0; i < count; i++) {
                                        entries.add(new PieEntry(enquiryCount.get(i), sourceTypes.get(i)));
                                    }
                                    // With no entries, setDataForPi is skipped and the chart keeps
                                    // whatever data it had.
                                    if (entries.size() > 0) {
                                        setDataForPi(entries);
                                    }
                                }
                            }
                        }
                    } else {
                        // The re-login path is chosen by the exact error text; any other error is
                        // ignored.
                        if (e.getMessage().equals("Invalid session token")) {
                            ParseUser.logOut();
                            ParseUser.logIn(enquiryPreferences.getUserID(), enquiryPreferences.getUserID());
                        }
                    }
                } catch (Exception ex) {
                    // Any failure while reading, casting or drawing the response is printed and
                    // otherwise ignored.
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds one data set from the entries, styles the chart and redraws it; it is called only
     * from the cloud-function callback.
     */
    private void setDataForPi(ArrayList<PieEntry> entries) {
        PieDataSet dataSet = new PieDataSet(entries, "");

        dataSet.setDrawIcons(false);
        dataSet.setSliceSpace(3f);
        dataSet.setIconsOffset(new MPPointF(0, 40));
        dataSet.setSelectionShift(5f);

        // The palette joins several built-in colour templates plus holo blue, giving more than
        // enough distinct colours for the at most nine slices setNewValues produces.
        ArrayList<Integer> colors = new ArrayList<>();

        for (int c : ColorTemplate.VORDIPLOM_COLORS)
            colors.add(c);

        for (int c : ColorTemplate.JOYFUL_COLORS)
            colors.add(c);

        for (int c : ColorTemplate.COLORFUL_COLORS)
            colors.add(c);

        for (int c : ColorTemplate.LIBERTY_COLORS)
            colors.add(c);

        for (int c : ColorTemplate.PASTEL_COLORS)
            colors.add(c);

        colors.add(ColorTemplate.getHoloBlue());

        dataSet.setColors(colors);
        PieData data = new PieData(dataSet);
        // The percent formatter, together with setUsePercentValues(true) below, makes each slice
        // show its share of the total rather than its raw count.
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(11f);
        data.setValueTextColor(Color.BLACK);

        Legend l = mPiChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setTextSize(8);
        l.setXEntrySpace(7f);
        l.setYEntrySpace(0f);
        l.setYOffset(0f);
        l.setWordWrapEnabled(true);
        l.setDrawInside(true);

        mPiChart.setRotationEnabled(false);
        // The legend is hidden, so each slice is identified by its own entry label drawn in black.
        mPiChart.getLegend().setEnabled(false);
        mPiChart.setEntryLabelColor(Color.BLACK);
        mPiChart.setEntryLabelTextSize(9f);
        mPiChart.setDrawEntryLabels(true);
        mPiChart.setUsePercentValues(true);
        mPiChart.getDescription().setEnabled(false);
        mPiChart.setData(data);

        // Loads the font from assets on every redraw; a missing asset throws, and the callback's
        // catch handles it.
        Typeface face = Typeface.createFromAsset(getContext().getAssets(), "fonts/Avenir-Medium.ttf");
        mPiChart.setEntryLabelTypeface(face);

        // Clears any highlighted slice before invalidate() redraws with the new data.
        mPiChart.highlightValues(null);
        mPiChart.invalidate();
    }

    /**
     * Returns the logo stored with the saved school in the local database as a Drawable, or null
     * when the school is not found or the query fails.
     */
    public Drawable getSchoolLogo() {
        try {
            School school = DBUtil.getSchoolFromDB(enquiryPreferences.getSchoolID());
            if (school != null) {
                byte[] imageData = school.getLogoImage();
                InputStream inputStream = new ByteArrayInputStream(imageData);
                return Drawable.createFromStream(inputStream, "articleImage");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }


    // Keeps the larger sources and folds "others" and sources under 6% of the total into one "Others" slice
    public void setNewValues(List<String> sourceList, List<Integer> countList) {
        sourceTypes = new ArrayList<>();
        enquiryCount = new ArrayList<>();

        List<Integer> countListOfNonZero = new ArrayList<>();
        List<String> sourceListOfNonZero = new ArrayList<>();

        // Only the first min(sources, counts) pairs are read. total sums every one of those counts
        // and is the base for the 6% rule below.
        int othersCount = sourceList.size() == countList.size() ? sourceList.size() : (sourceList.size() < countList.size() ? sourceList.size() : countList.size());
        int total = 0;

        for (int i = 0; i < othersCount; i++) {
            total += countList.get(i);

            // Zero counts are dropped here, so a source with no enquiries never becomes a slice.
            if (countList.get(i) > 0) {
                countListOfNonZero.add(countList.get(i));
                sourceListOfNonZero.add(sourceList.get(i));
            }
        }

        // With seven or fewer non-zero sources nothing is merged, and the non-zero pairs are used
        // directly in the else branch.
        if (sourceListOfNonZero.size() > 7) {
            for (int i = 0; i < countListOfNonZero.size() - 1; i++) {
                for (int j = 0; j < countListOfNonZero.size() - j; j++) {
                    if (countListOfNonZero.get(j + 1) != null) {
                        if (countListOfNonZero.get(j + 1) - countListOfNonZero.get(j) > 0) {
                            int a = countListOfNonZero.get(j);
                            countListOfNonZero.set(j, countListOfNonZero.get(j + 1));
                            countListOfNonZero.set(j + 1, a);

                            String b = sourceListOfNonZero.get(j);
                            sourceListOfNonZero.set(j, sourceListOfNonZero.get(j + 1));
                            sourceListOfNonZero.set(j + 1, b);
                        }
                    }
                }
            }

            // From here, othersCount is reused as the running total of the merged slice.
            othersCount = 0;

            for (int i = 0; i < sourceList.size(); i++) {
                if (countList.get(i) > 0) {
                    float per = Float.valueOf(countList.get(i)) / Float.valueOf(total);
                    // Example with a total of 200: a source with 10 enquiries has a share of 0.05,
                    // which is below 0.06, so it joins Others, while one with 20 (0.10) keeps its
                    // own slice. A source named "others" in any letter case is always merged.
                    if (sourceList.get(i).equalsIgnoreCase("others") || per < 0.06) {
                        othersCount = othersCount + countList.get(i);
                    } else {
                        // Sizes 0 through 7 still admit an add, so at most eight named slices are
                        // kept, in list order; later qualifying sources go to Others, for at most
                        // nine slices in all.
                        if (sourceTypes.size() <= 7) {
                            sourceTypes.add(sourceList.get(i));
                            enquiryCount.add(countList.get(i));

                        } else {
                            othersCount = othersCount + countList.get(i);
                        }
                    }
                }
            }
            // The Others slice is appended last, and only when something was merged into it.
            if (othersCount > 0) {
                sourceTypes.add("Others");
                enquiryCount.add(othersCount);
            }
        } else {
            sourceTypes.addAll(sourceListOfNonZero);
            enquiryCount.addAll(countListOfNonZero);
        }
    }
}
