/*
 * Runs the chat-style enquiry form under Robolectric, seeding the school's extra questions on the
 * server and answering them through the chat box. The fixed questions come first, then the
 * school's own, each answered one at a time until the closing note appears and the input is
 * hidden. With no school questions the fixed form opens instead, and a failed query leaves the
 * chat empty.
 */
package com.obtavia.enquiry.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obtavia.enquiry.R;
import com.obtavia.enquiry.TestSupport;
import com.obtavia.enquiry.model.CustomEnquiryObject;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.Arrays;

/** J31: the school's questions asked one by one as a chat; none: the fixed form. */
@RunWith(RobolectricTestRunner.class)
public class ChatBasedFormActivityTest {
    private String schoolId;

    @Before
    public void setUp() throws Exception {
        // A fresh school id per test keeps question rows seeded by earlier tests out of this one.
        schoolId = "chatSchool" + System.nanoTime();
        TestSupport.logIn(schoolId, 2);
    }

    @Test
    public void asksTheFixedAndTheSchoolsQuestionsInTurn() throws Exception {
        NewEnquiryFormActivityTest.question(schoolId, 1, "ChildAdditionalDetails", "transport", 4, "BOOLEAN", false, 1, "Needs transport?", "Yes", "No");
        NewEnquiryFormActivityTest.question(schoolId, 0, "ChildAdditionalDetails", "siblings", 3, "NUMBER", false, 1, "Siblings?");
        ChatBasedFormActivity activity = Robolectric.buildActivity(ChatBasedFormActivity.class).setup().get();
        ListView chat = activity.findViewById(R.id.chat_list);
        TestSupport.waitFor(() -> chat.getAdapter() != null);
        ListAdapter rows = chat.getAdapter();
        // Only the first question is shown until it is answered; each answer adds the next
        // question.
        assertEquals(1, rows.getCount());
        assertEquals("Name of the Child", ((CustomEnquiryObject) rows.getItem(0)).question);

        EditText box = activity.findViewById(R.id.edittext_chatbox);
        // An empty box adds no row, so the count stays at one.
        activity.onClickSendButton(null); // nothing typed: nothing asked next
        assertEquals(1, rows.getCount());
        for (int i = 0; i < 9; i++) {
            box.setText("answer " + i);
            activity.onClickSendButton(null);
        }
        assertEquals(10, rows.getCount());
        assertEquals("answer 0", ((CustomEnquiryObject) rows.getItem(0)).answerText);
        // Nine answers leave ten rows: nine fixed questions and then the first school question.
        assertEquals("Siblings?", ((CustomEnquiryObject) rows.getItem(9)).question);
        box.setText("2");
        activity.onClickSendButton(null);
        assertEquals("Needs transport?", ((CustomEnquiryObject) rows.getItem(10)).question);
        // The second school question keeps its two seeded answers as choices.
        assertEquals(Arrays.asList("Yes", "No"), ((CustomEnquiryObject) rows.getItem(10)).choices);
        for (int i = 10; i < 16; i++) {
            box.setText("answer " + i);
            activity.onClickSendButton(null);
        }
        // After the remaining answers the last row is the closing note, and the input box is
        // hidden.
        assertEquals("Additional Note", ((CustomEnquiryObject) rows.getItem(rows.getCount() - 1)).question);
        assertEquals(View.GONE, activity.findViewById(R.id.layout_chatbox).getVisibility());
    }

    @Test
    public void noQuestionsOpensTheFixedForm() throws Exception {
        ChatBasedFormActivity activity = Robolectric.buildActivity(ChatBasedFormActivity.class).setup().get();
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(EnquiryFormActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailedQuestionQuerySaysSoAndLeavesTheChatEmpty() throws Exception {
        // The current session is found by its token through the master REST API and deleted, so
        // later queries from this client fail.
        String where = URLEncoder.encode("{\"sessionToken\":\"" + ParseUser.getCurrentUser().getSessionToken() + "\"}", "UTF-8");
        String session = TestSupport.masterRest("GET", "sessions?where=" + where, null).getJSONArray("results").getJSONObject(0).getString("objectId");
        TestSupport.masterRest("DELETE", "sessions/" + session, null); // signed out elsewhere: the app's queries fail
        ChatBasedFormActivity activity = Robolectric.buildActivity(ChatBasedFormActivity.class).setup().get();
        TestSupport.waitFor(() -> "something went wrong please try again".equals(ShadowToast.getTextOfLatestToast()));
        // The error leaves no adapter on the chat list and starts no other screen.
        assertNull(((ListView) activity.findViewById(R.id.chat_list)).getAdapter());
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }
}
