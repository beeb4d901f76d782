package com.obtavia.enquiry.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1: the manifest's launcher, with nobody logged in, opens the start screen; its button the login. */
@RunWith(RobolectricTestRunner.class)
public class HomePageActivityTest {
    @Test
    public void loggedOutLauncherOpensStartWhoseButtonOpensLogin() {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        assertEquals(HomePageActivity.class.getName(), launcher.activityInfo.name);

        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class, main).setup().get();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());

        StartActivity start = Robolectric.buildActivity(StartActivity.class, next).setup().get();
        ViewGroup content = start.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }
}
