/*
 * Robolectric tests of the app launcher and the home screen. The first test resolves the launcher
 * activity with nobody logged in, then follows it to the start screen and the login screen. The
 * other tests first call loggedInDirector, which saves two branches and a director on the server
 * and writes the preferences a login leaves. They then build the home screen and wait, through
 * TestSupport.waitFor, for its sync to fill the local database and the album pager. After that
 * they check the screens that its tiles, drawer and pager open, branch switching and logout, the
 * dialog for a deleted profile, the album timer, and the loader's animation thread.
 */
package com.obtavia.enquiry.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.TestSupport;
import com.obtavia.enquiry.ui.GifImageView;
import com.obtavia.enquiry.ui.PageLoader;
import com.obtavia.enquiry.util.DBUtil;
import com.parse.ParseObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * J1: the manifest's launcher, with nobody logged in, opens the start screen; its button the login.
 * J5: Home of a logged-in director (preferences as the login leaves them; Home syncs the rest).
 */
@RunWith(RobolectricTestRunner.class)
public class HomePageActivityTest {
    @Test
    public void loggedOutLauncherOpensStartWhoseButtonOpensLogin() {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first activity that answers the main launcher intent for this package.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        assertEquals(HomePageActivity.class.getName(), launcher.activityInfo.name);

        // With no login stored, home starts the start screen right away.
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class, main).setup().get();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());

        StartActivity start = Robolectric.buildActivity(StartActivity.class, next).setup().get();
        ViewGroup content = start.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Added to every saved name and album id, so records saved by other tests can be told apart.
     */
    private final String tag = "home-" + System.nanoTime();
    /**
     * Built on the test application, so it reads and writes the same preferences the screens use.
     */
    private final EnquiryPreferences preferences = new EnquiryPreferences(RuntimeEnvironment.getApplication());
    private ParseObject branchA, branchB, director;

    /** A director of two new branches, the first with an album, a future reminder and a note. */
    private void loggedInDirector(boolean deleted) throws Exception {
        branchA = InformationActivityTest.save(new ParseObject("School"), "Name", "A " + tag, "enquiryAlbumId", "album-" + tag,
                "featuresList", Arrays.asList(1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2));
        branchB = InformationActivityTest.save(new ParseObject("School"), "Name", "B " + tag, "enquiryAlbumId", "album-B-" + tag);
        // Role 3 and both branch ids make this user a director of two branches; deleted decides
        // whether the server marks the profile as removed.
        director = InformationActivityTest.save(new ParseObject("Teacher"), "Name", "Director " + tag, "Role", 3, "deleted", deleted,
                "SchoolID", branchA.getObjectId(), "schools", Arrays.asList(branchA.getObjectId(), branchB.getObjectId()));
        // These values are written as a login leaves them, so home starts as a logged-in director
        // on branch A.
        preferences.setLoggedIn(true);
        preferences.setNewUpdate(false);
        preferences.setUserID(director.getObjectId());
        preferences.setUserRole(3);
        preferences.setSchoolID(branchA.getObjectId());
        preferences.setSchoolName("A " + tag);
    }

    private HomePageActivity loggedInHome(boolean deleted) throws Exception {
        loggedInDirector(deleted);
        return Robolectric.buildActivity(HomePageActivity.class).setup().get();
    }

    private String opened(HomePageActivity home) {
        // Takes the next started intent off the queue, so each check sees only the start that came
        // right before it.
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void showsTheBranchSyncsAndItsTilesAndDrawerOpenTheirScreens() throws Exception {
        loggedInDirector(false);
        // an earlier sync's branch and photo; a second photo was added on another phone, and Home's sync brings it
        DBUtil.updateDatabaseHelper(RuntimeEnvironment.getApplication());
        DBUtil.insertSchool(branchA);
        // One photo with order 1 is stored locally and a second is saved only on the server, so a
        // pager count of 2 proves the sync ran.
        DBUtil.insertAlbum(Arrays.asList(InformationActivityTest.save(new ParseObject("Album"), "albumId", "album-" + tag, "order", 1)));
        InformationActivityTest.save(new ParseObject("Album"), "albumId", "album-" + tag, "order", 2);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        String reminder = InformationActivityTest.save(new ParseObject("EnquiryReminder"), "schoolId", branchA.getObjectId(),
                "title", "Visit", "reminderDateTime", tomorrow.getTime()).getObjectId();
        String note = InformationActivityTest.save(new ParseObject("EnquiryNotes"), "schoolId", branchA.getObjectId(),
                "noteMessage", "Called").getObjectId();
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        assertEquals("A " + tag, home.getSupportActionBar().getTitle().toString());
        // The sync must bring both branches, the second photo, the future reminder and the note
        // before the tiles are checked.
        TestSupport.waitFor(() -> DBUtil.getSchools().size() == 2 && ((ViewPager) home.findViewById(R.id.image_pager)).getAdapter().getCount() == 2
                && DBUtil.getEnquiryReminderFromDB("objectId", reminder) != null && DBUtil.getEnquiryNotesFromDB("objectId", note) != null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.visitorLayout).getVisibility());

        home.onClickAddEnquiry(null);
        assertEquals(NewEnquiryFormActivity.class.getName(), opened(home));
        home.onClickRegister(null);
        assertEquals(EnquiryLeadsActivity.class.getName(), opened(home));
        home.onClickViewAnalytics(null);
        assertEquals(AnalyticsActivity.class.getName(), opened(home));
        home.onClickViewTasks(null);
        assertEquals(TasksActivity.class.getName(), opened(home));
        home.findViewById(R.id.searchTv).performClick();
        // Peeking reads the SEARCH extra without taking the intent off the queue, so opened() can
        // still check its screen next.
        assertTrue(shadowOf(home).peekNextStartedActivity().getBooleanExtra("SEARCH", false));
        assertEquals(EnquiryLeadsActivity.class.getName(), opened(home));
        // Each view id is paired by index with the screen its tile must open; the drawer items
        // below are paired the same way.
        int[] tiles = {R.id.formLayout, R.id.registerLayout, R.id.visitorLayout};
        Class<?>[] tileScreens = {VideoPlayerActivity.class, EnquiryLeadsActivity.class, VisitorFormActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            home.findViewById(tiles[i]).performClick();
            assertEquals(tileScreens[i].getName(), opened(home));
        }
        Menu drawer = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        int[] items = {R.id.nav_enquiry_form, R.id.nav_enquiry_register, R.id.nav_add_template, R.id.nav_add_video,
                R.id.call_identification, R.id.notification_setting};
        Class<?>[] itemScreens = {VideoPlayerActivity.class, EnquiryLeadsActivity.class, MessageTemplateActivity.class,
                CarouselSetUpActivity.class, CallSettingsActivity.class, NotificationActivity.class};
        for (int i = 0; i < items.length; i++) {
            home.onNavigationItemSelected(drawer.findItem(items[i]));
            assertEquals(itemScreens[i].getName(), opened(home));
        }

        View pager = home.findViewById(R.id.image_pager);
        long now = SystemClock.uptimeMillis();
        // A down event and an up event at the same point, 50 ms apart, act as a tap, which opens
        // the carousel with branch A's album id.
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        Intent carousel = shadowOf(home).getNextStartedActivity();
        assertEquals(CarouselActivity.class.getName(), carousel.getComponent().getClassName());
        assertEquals("album-" + tag, carousel.getStringExtra("albumId"));
    }

    @Test
    public void aDirectorSwitchesBranchAndLogoutClearsTheDatabaseAndPreferences() throws Exception {
        loggedInDirector(false);
        // the first branch's album has two photos (Home's sync brings them), the second's one (kept by an earlier sync)
        InformationActivityTest.save(new ParseObject("Album"), "albumId", "album-" + tag, "order", 1);
        InformationActivityTest.save(new ParseObject("Album"), "albumId", "album-" + tag, "order", 2);
        DBUtil.updateDatabaseHelper(RuntimeEnvironment.getApplication());
        DBUtil.insertAlbum(Arrays.asList(InformationActivityTest.save(new ParseObject("Album"), "albumId", "album-B-" + tag, "order", 1)));
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        ViewPager pager = home.findViewById(R.id.image_pager);
        TestSupport.waitFor(() -> DBUtil.getSchools().size() == 2 && pager.getAdapter().getCount() == 2);
        // Both pages are built as child views, not just counted by the adapter.
        assertEquals(2, pager.getChildCount());
        home.onclickSchool(null);
        ListView branches = ShadowDialog.getLatestDialog().findViewById(R.id.layout_list_school_list_LST_school);
        // Item 1 of the branch dialog is branch B.
        assertEquals("B " + tag, branches.getAdapter().getItem(1));
        branches.performItemClick(null, 1, 1);
        assertEquals(branchB.getObjectId(), preferences.getSchoolID());
        assertEquals("B " + tag, home.getSupportActionBar().getTitle().toString());
        // After the switch the pager shows branch B's one locally stored photo and has one child
        // view.
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(1, pager.getChildCount());

        // Logout starts from the drawer and is confirmed with the dialog's positive button.
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_logout));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper's pending work so the logout can complete before its results are
        // checked.
        ShadowLooper.idleMainLooper();
        Intent start = shadowOf(home).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        // The start screen is opened with CLEAR_TASK set.
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Logout empties the local schools table and clears the login and user id from the
        // preferences.
        assertTrue(DBUtil.getSchools().isEmpty());
        assertFalse(preferences.isLoggedIn());
        assertEquals(null, preferences.getUserID());
    }

    @Test
    public void aProfileDeletedOnTheServerShowsTheDialogWhoseCloseLeaves() throws Exception {
        // Passing true makes the director's server record marked as deleted.
        HomePageActivity home = loggedInHome(true);
        // The dialog appears only after home has checked the profile, so the test waits for it.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your profile has been disassociated from school , please contact school or customer support.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(preferences.getProfileDeleted());
        // The dialog's negative button closes it and finishes home.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(home.isFinishing());
    }

    @Test
    public void theAlbumsAutoScrollEndsWithTheScreen() throws Exception {
        loggedInDirector(false);
        // Threads running before home is built are recorded, so the threads it starts can be
        // picked out afterwards.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        ActivityController<HomePageActivity> home = Robolectric.buildActivity(HomePageActivity.class).setup();
        List<Thread> timers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads "Timer-" plus a number by default, which is how
            // the album timer's thread is found.
            if (!before.contains(thread) && thread.getName().startsWith("Timer-")) timers.add(thread);
        }
        // Home starts exactly one such timer.
        assertEquals(1, timers.size());
        home.pause().stop().destroy();
        // Once the screen is destroyed, the timer's thread must end.
        TestSupport.waitFor(() -> !timers.get(0).isAlive());
    }

    @Test
    public void itsLoaderShownAgainRightAfterItsDismissPlaysOnOneThread() throws Exception {
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get(); // nothing to sync
        PageLoader loader = new PageLoader(home, "Updating Data...");
        loader.show();
        // The private animationThread field is read by reflection to get at the GIF view's running
        // thread.
        Field animation = GifImageView.class.getDeclaredField("animationThread");
        animation.setAccessible(true);
        GifImageView gif = loader.findViewById(R.id.animation);
        Thread first = (Thread) animation.get(gif);
        // Showing the loader starts the animation thread.
        assertTrue(first.isAlive());
        gif.stopAnimation(); // a dismiss and a show at once, as the loader's dismiss and show do them
        gif.startAnimation();
        first.join(5000); // the stopped thread ends at its next frame
        assertFalse(first.isAlive());
        // Dismissed at the end of the test.
        loader.dismiss();
    }
}
