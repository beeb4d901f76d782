/*
 * Checks the three AnalyticsActivity charts against enquiries and tags saved on the server, using
 * a fresh school id per test. open builds the activity, selects the middle tab so that all three
 * chart fragments have views, and waits until the pie and both combined charts have data. The
 * helpers then read the charts back into sorted maps and lists, so a whole result can be compared
 * as one string. One test also switches branch through the header's picker dialog and waits for a
 * new pie data object.
 */
package com.obtavia.enquiry.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.google.android.material.tabs.TabLayout;
import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.TestSupport;
import com.obtavia.enquiry.fragments.FirstGraphFragment;
import com.obtavia.enquiry.fragments.SecondGraphFragment;
import com.obtavia.enquiry.fragments.ThirdGraphFragment;
import com.obtavia.enquiry.util.DBUtil;
import com.parse.ParseObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/** J24: the three charts show what the cloud functions compute from the branch's enquiries. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsActivityTest {
    /**
     * The current year is read once. Enquiries are dated in it or the year before, which shows
     * that the month bars count only this year.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);
    private EnquiryPreferences preferences;

    @Before
    public void setUp() {
        preferences = new EnquiryPreferences(RuntimeEnvironment.getApplication());
        preferences.setUserID("analyticsUser");
        DBUtil.updateDatabaseHelper(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds an unsaved Enquiry dated the 15th at noon UTC, so the month stays the same under
     * local time zone offsets; month is zero-based, 0 being January.
     */
    private static ParseObject enquiry(String schoolId, String source, List<String> classes, int status, int year, int month) {
        ParseObject enquiry = new ParseObject("Enquiry");
        enquiry.put("schoolId", schoolId);
        enquiry.put("source", source);
        enquiry.put("enquiryFor", classes);
        enquiry.put("status", status);
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        date.set(year, month, 15, 12, 0);
        enquiry.put("enquiryDate", date.getTime());
        return enquiry;
    }

    private static ParseObject tag(String schoolId, String fieldName, String tagName) {
        ParseObject tag = new ParseObject("Tags");
        tag.put("schoolId", schoolId);
        tag.put("fieldName", fieldName);
        tag.put("tagName", tagName);
        return tag;
    }

    /**
     * The school is saved on the server for its id and also inserted locally, so the branch picker
     * can list it.
     */
    private static ParseObject school(String name) throws Exception {
        ParseObject school = new ParseObject("School");
        school.put("Name", name);
        school.save();
        DBUtil.insertSchool(school);
        return school;
    }

    private AnalyticsActivity open() throws Exception {
        AnalyticsActivity activity = Robolectric.buildActivity(AnalyticsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AnalyticsActivity.class)).setup().get();
        showMiddleTab(activity);
        // All three charts load separately, so each must have data before any is read.
        TestSupport.waitFor(() -> pie(activity) != null && chart(activity, SecondGraphFragment.class).getData() != null
                && chart(activity, ThirdGraphFragment.class).getData() != null);
        return activity;
    }

    /** On the middle tab all three pages are live. */
    private static void showMiddleTab(AnalyticsActivity activity) {
        ((TabLayout) activity.findViewById(R.id.tabs_container)).getTabAt(1).view.performClick();
        // Lets the tab change and fragment creation run before any view is looked up.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Searches the attached fragments for the first one of the type that has a view, and returns
     * null when none does.
     */
    private static <T extends View> T view(AnalyticsActivity activity, Class<? extends Fragment> type, int id) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment) && fragment.getView() != null) return fragment.getView().findViewById(id);
        return null;
    }

    private static CombinedChart chart(AnalyticsActivity activity, Class<? extends Fragment> type) {
        return view(activity, type, R.id.chart);
    }

    private static PieData pie(AnalyticsActivity activity) {
        return ((PieChart) view(activity, FirstGraphFragment.class, R.id.piChart)).getData();
    }

    /** Slice label -> value of the source chart. */
    private static Map<String, Integer> slices(AnalyticsActivity activity) {
        // TreeMap sorts the labels, so the toString comparisons do not depend on slice order.
        PieDataSet set = pie(activity).getDataSet();
        Map<String, Integer> slices = new TreeMap<>();
        for (int i = 0; i < set.getEntryCount(); i++)
            slices.put(set.getEntryForIndex(i).getLabel(), (int) set.getEntryForIndex(i).getValue());
        return slices;
    }

    private static List<Integer> bars(CombinedChart chart, int set) {
        BarDataSet bars = chart.getData().getBarData().getDataSets().get(set);
        List<Integer> values = new ArrayList<>();
        for (int i = 0; i < bars.getEntryCount(); i++) values.add((int) bars.getEntryForIndex(i).getY());
        return values;
    }

    /** Class label (as the x axis shows it) -> [enquiries, admissions] of the class chart. */
    private static Map<String, List<Integer>> classes(AnalyticsActivity activity) {
        // Data set 0 holds enquiry counts and set 1 admissions, paired by x index.
        CombinedChart chart = chart(activity, ThirdGraphFragment.class);
        Map<String, List<Integer>> classes = new TreeMap<>();
        for (int i = 0; i < bars(chart, 0).size(); i++)
            classes.put(chart.getXAxis().getValueFormatter().getAxisLabel(i, chart.getXAxis()),
                    Arrays.asList(bars(chart, 0).get(i), bars(chart, 1).get(i)));
        return classes;
    }

    @Test
    public void chartsShowTheBranchCountsAndFollowTheBranchPicker() throws Exception {
        String name = "Analytics " + System.nanoTime();
        ParseObject first = school(name + " A");
        ParseObject second = school(name + " B");
        String a = first.getObjectId();
        // The isDeleted copy is left out of every count; otherwise Facebook would be 3 and January
        // 2.
        ParseObject deleted = enquiry(a, "Facebook", Arrays.asList("LKG"), 1, YEAR, 0);
        deleted.put("isDeleted", true);
        // Status 1 is counted as an admission, as the bars show: January has 1 enquiry and 1
        // admission, March has 2 enquiries and 1 admission, June has 1 enquiry and 0 admissions.
        ParseObject.saveAll(Arrays.asList(deleted, tag(a, "source", "Events"), tag(a, "enquiryfor", "Daycare"),
                enquiry(a, "Facebook", Arrays.asList("LKG"), 1, YEAR, 0),
                enquiry(a, "Website", Arrays.asList("LKG", "UKG"), 0, YEAR, 2),
                enquiry(a, "Facebook", Arrays.asList("Nursery"), 1, YEAR, 2),
                enquiry(a, "Newspaper", Arrays.asList("UKG"), 0, YEAR, 5),
                enquiry(a, "Website", Arrays.asList("Nursery"), 1, YEAR - 1, 5),
                enquiry(second.getObjectId(), "Events", Arrays.asList("Daycare"), 1, YEAR, 1)));
        preferences.setSchoolID(a);
        preferences.setSchoolName(name + " A");

        AnalyticsActivity activity = open();
        assertEquals(name + " A", ((TextView) activity.findViewById(R.id.headername)).getText().toString());
        // Up to 8 sources and under 10 classes are charted as the server lists them, unused tags too.
        assertEquals("{Events=0, Facebook=2, Newspaper=1, Website=2}", slices(activity).toString());
        // The previous year's June enquiry is missing from the month bars, so June shows 1, not 2.
        CombinedChart months = chart(activity, SecondGraphFragment.class);
        assertEquals(Arrays.asList(1, 0, 2, 0, 0, 1, 0, 0, 0, 0, 0, 0), bars(months, 0));
        assertEquals(Arrays.asList(1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0), bars(months, 1));
        // Nursery counts the previous year's enquiry too, giving [2, 2]; the Daycare tag has no
        // enquiries at this school and shows [0, 0]; LKG [2, 1] counts the two-class Website
        // enquiry.
        assertEquals("{Daycare=[0, 0], LKG=[2, 1], Nursery=[2, 2], UKG=[2, 0]}", classes(activity).toString());

        // A reference to the old pie data, so the wait below can detect the reload.
        PieData before = pie(activity);
        activity.findViewById(R.id.headername).performClick();
        ListView branches = ShadowDialog.getLatestDialog().findViewById(R.id.layout_list_school_list_LST_school);
        // The test expects the B school at row 1 of the picker list.
        branches.performItemClick(null, 1, 1);
        assertEquals(second.getObjectId(), preferences.getSchoolID());
        assertEquals(name + " B", ((TextView) activity.findViewById(R.id.headername)).getText().toString());
        // After the branch switch the middle tab is selected again, so that every page reloads its
        // chart.
        showMiddleTab(activity);
        TestSupport.waitFor(() -> pie(activity) != null && pie(activity) != before
                && chart(activity, ThirdGraphFragment.class).getData() != null);
        // Only B's single Events enquiry counts, and its status 1 makes Daycare an admission.
        assertEquals("{Events=1}", slices(activity).toString());
        assertEquals("{Daycare=[1, 1]}", classes(activity).toString());
    }

    @Test
    public void sourceChartFoldsSmallSourcesIntoOthersAndClassChartKeepsClassesWithEnquiries() throws Exception {
        String s = "analyticsRules" + System.nanoTime();
        // The app's default tags: 14 sources (one "Others"), 6 classes, as a new school gets them.
        DBUtil.createTagListsIfNotExist(s);
        // 23 rows is more than the 14 sources and 6 classes, so the defaults include tags of other
        // fields as well.
        assertEquals(23, TestSupport.find("Tags", "schoolId", s).size());
        // A source value is one comma-separated string, and each named source gets a count: the
        // seven here get 2 each, and Facebook and Website get 3 with the next enquiry, making 18.
        String seven = "Facebook, Website, Newspaper, Events, Banners, Reference, Advertisement";
        // Class counts: LKG [2, 1] from the first and last enquiries, Grade 1 [1, 1], and Grade 2,
        // Grade 3 and the long name [1, 0] each.
        ParseObject.saveAll(Arrays.asList(
                enquiry(s, seven, Arrays.asList("LKG", "Grade 1"), 1, YEAR, 0),
                enquiry(s, seven, Arrays.asList("Grade 2"), 0, YEAR, 0),
                enquiry(s, "Facebook, Website", Arrays.asList("Grade 3"), 0, YEAR, 0),
                enquiry(s, "Others", Arrays.asList("A class name longer than 15"), 0, YEAR, 0),
                enquiry(s, "ColdCall", Arrays.asList("LKG"), 0, YEAR, 0)));
        preferences.setSchoolID(s);

        AnalyticsActivity activity = open();
        // 9 of 14 sources have enquiries (18 in all): ColdCall's 1/18 is under 6% and goes, with
        // "Others", into one "Others" slice; sources without enquiries are left out.
        assertEquals("{Advertisement=2, Banners=2, Events=2, Facebook=3, Newspaper=2, Others=2, Reference=2, Website=3}",
                slices(activity).toString());
        // 10 classes (6 tags, 4 more named by enquiries): the 5 without enquiries are dropped,
        // long names cut to 15 characters.
        assertEquals("{A class name lo=[1, 0], Grade 1=[1, 1], Grade 2=[1, 0], Grade 3=[1, 0], LKG=[2, 1]}",
                classes(activity).toString());
    }

    @Test
    public void aClassWithoutANameStillLetsTheClassChartDraw() throws Exception {
        String s = "analyticsNoName" + System.nanoTime();
        // enquiryFor holds a null entry alongside LKG.
        enquiry(s, "Website", Arrays.asList("LKG", null), 1, YEAR, 0).save();
        preferences.setSchoolID(s);

        AnalyticsActivity activity = open();
        // The null class shows as an empty label that sorts before LKG, and both carry this one
        // admitted enquiry.
        assertEquals("{=[1, 1], LKG=[1, 1]}", classes(activity).toString());
    }
}
