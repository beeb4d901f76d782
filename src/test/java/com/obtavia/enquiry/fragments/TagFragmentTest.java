/*
 * Tests open TagFragment in two ways: from the visitor form's tag field, and directly with the
 * arguments the enquiry form passes for "enquiryfor". setUp gives each test a new school id and
 * points the preferences and database helper at the application. It then stores four local tags,
 * two of type "visitor" and two of type "enquiryfor". Tapping a tag in the available list moves it
 * to the selected list. The next button hands the selection back, into the visitor form's views
 * or, for "enquiryfor", as a local broadcast.
 */
package com.obtavia.enquiry.fragments;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.TestSupport;
import com.obtavia.enquiry.activity.AddTagActivityTest;
import com.obtavia.enquiry.activity.VisitorFormActivity;
import com.obtavia.enquiry.tagview.Tag;
import com.obtavia.enquiry.tagview.TagView;
import com.obtavia.enquiry.util.DBUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The tag picker: lists the field's tags, takes one (several for "enquiryfor") and sends them back. */
@RunWith(RobolectricTestRunner.class)
public class TagFragmentTest {
    private String schoolId;

    @Before
    public void setUp() throws Exception {
        // nanoTime makes the school id differ between tests, so each test sees only its own four
        // tags.
        schoolId = "pickerSchool" + System.nanoTime();
        new EnquiryPreferences(RuntimeEnvironment.getApplication()).setSchoolID(schoolId);
        // The database helper is set up with the application before any local tag is written.
        DBUtil.updateDatabaseHelper(RuntimeEnvironment.getApplication());
        AddTagActivityTest.localTag(schoolId + "-1", "visitor", "Admission", schoolId);
        AddTagActivityTest.localTag(schoolId + "-2", "visitor", "Meeting", schoolId);
        AddTagActivityTest.localTag(schoolId + "-3", "enquiryfor", "LKG", schoolId);
        AddTagActivityTest.localTag(schoolId + "-4", "enquiryfor", "UKG", schoolId);
    }

    private static void tap(TagView view, String name) {
        // Clicks the chip at the position the tag's name has in the view's list of names.
        view.getChildAt(AddTagActivityTest.names(view).indexOf(name)).performClick();
    }

    @Test
    public void visitorFormPicksAPurposeThroughThePicker() throws Exception {
        VisitorFormActivity activity = Robolectric.buildActivity(VisitorFormActivity.class).setup().get();
        activity.findViewById(R.id.visitorTagTv).performClick();
        // Polls until the picker's views are in the layout.
        TestSupport.waitFor(() -> activity.findViewById(R.id.actual_list) != null);
        TagView available = activity.findViewById(R.id.actual_list);
        TagView selected = activity.findViewById(R.id.list_selected);
        // Only the visitor tags are listed, in the order they were stored.
        assertEquals(Arrays.asList("Admission", "Meeting"), AddTagActivityTest.names(available));

        tap(available, "Meeting");
        // The visitor field takes one tag: picking Admission after Meeting swaps them and sends
        // Meeting back to the available list.
        tap(available, "Admission"); // one tag only: Meeting goes back
        assertEquals(Arrays.asList("Admission"), AddTagActivityTest.names(selected));
        assertEquals(Arrays.asList("Meeting"), AddTagActivityTest.names(available));
        activity.findViewById(R.id.nextButton).performClick();
        // The form's scroll view is visible again once the picker closes.
        TestSupport.waitFor(() -> activity.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);

        assertEquals(View.GONE, activity.findViewById(R.id.tagFragmentContainer).getVisibility());
        assertEquals("Admission", ((TextView) activity.findViewById(R.id.visitorTagTv)).getText().toString());
        TagView chips = activity.findViewById(R.id.visitor_tags);
        // The chosen tag is shown on the form as a chip drawn in black.
        assertEquals(activity.getResources().getColor(R.color.black), chips.getTags().get(0).layoutColor);
    }

    @Test
    public void enquiryforTakesSeveralTags() throws Exception {
        // Opened the way the enquiry form opens it for "enquiryfor", in the visitor form's container.
        VisitorFormActivity activity = Robolectric.buildActivity(VisitorFormActivity.class).setup().get();
        Bundle bundle = new Bundle();
        bundle.putString("refType", "enquiryfor");
        bundle.putBoolean("isEdit", false);
        // Starts with nothing selected.
        bundle.putSerializable("SelectedTags", new ArrayList<Tag>());
        TagFragment fragment = new TagFragment();
        fragment.setArguments(bundle);
        // commitNow creates the fragment's views at once, so the lookups below find them.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.tagFragmentContainer, fragment).commitNow();
        List<Intent> sent = new ArrayList<>();
        // Registered before the next button is pressed, so the broadcast sent on that press is
        // caught.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("TagsForDiary"));

        TagView available = activity.findViewById(R.id.actual_list);
        tap(available, "LKG");
        tap(available, "UKG");
        assertEquals(Arrays.asList("LKG", "UKG"), AddTagActivityTest.names((TagView) activity.findViewById(R.id.list_selected)));
        // Both tags moved across, so none is left to pick.
        assertEquals(0, available.getTags().size());
        activity.findViewById(R.id.nextButton).performClick();
        // Exactly one broadcast is sent.
        TestSupport.waitFor(() -> sent.size() == 1);

        assertEquals("enquiryfor", sent.get(0).getStringExtra("tagType"));
        List<Tag> tags = (List<Tag>) sent.get(0).getSerializableExtra("SelectedTags");
        // The tags come back in the order they were tapped, identified by the ids stored in setUp.
        assertEquals(schoolId + "-3", tags.get(0).tagObjectId);
        assertEquals(schoolId + "-4", tags.get(1).tagObjectId);
    }
}
