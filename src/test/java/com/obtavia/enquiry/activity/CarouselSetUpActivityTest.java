package com.obtavia.enquiry.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.TestSupport;
import com.obtavia.enquiry.model.Album;
import com.obtavia.enquiry.util.DBUtil;
import com.parse.ParseObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

/** J25: the school's album (photos on the server as ParseFiles) and the intro video. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // as AppStart starts the app
public class CarouselSetUpActivityTest {

    private static Uri picture(String name, int color) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** The gallery answers the screen's last pick with the given file. */
    private static void pick(Activity activity, Uri uri) {
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static List<Album> shown(ListView list) {
        return ((CarouselSetUpActivity) list.getContext()).carouselSetUpAdapter.getList();
    }

    @Test
    public void createsTheAlbumThenAddsReplacesAndDeletesAPhoto() throws Exception {
        String schoolId = TestSupport.logInAtNewSchool("Album School");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CarouselSetUpActivity.class).putExtra("isTroughLogin", true);
        CarouselSetUpActivity activity = Robolectric.buildActivity(CarouselSetUpActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.imageListView);
        activity.findViewById(R.id.setUpAlbumButton).performClick();
        TestSupport.waitFor(() -> activity.carouselSetUpAdapter != null);
        String albumId = ParseObject.createWithoutData("School", schoolId).fetch().getString("enquiryAlbumId");
        assertEquals(36, albumId.length());
        assertEquals(albumId, DBUtil.getSchoolFromDB(schoolId).getEnquiryAlbumId());

        activity.findViewById(R.id.submitButton).performClick();
        pick(activity, picture("red.png", Color.RED));
        TestSupport.waitFor(() -> shown(list).size() == 1 && shown(list).get(0).getObjectId() != null);
        ParseObject photo = TestSupport.find("Album", "albumId", albumId).get(0);
        assertTrue(photo.getParseFile("image").getData().length > 0);
        assertEquals(photo.getParseFile("image").getUrl(), DBUtil.getAllAlbumsGivenObjectId(photo.getObjectId()).getImagePath());

        View row = list.getAdapter().getView(1, null, list);
        row.findViewById(R.id.edit).performClick();
        pick(activity, picture("blue.png", Color.BLUE));
        TestSupport.waitFor(() -> !photo.getParseFile("image").getUrl().equals(shown(list).get(0).getImagePath()) // the upload changes the shown row in the background: wait for the loader too
                && !activity.progressDialog.isShowing());
        List<ParseObject> onServer = TestSupport.find("Album", "albumId", albumId);
        assertEquals(1, onServer.size());
        assertEquals(shown(list).get(0).getImagePath(), onServer.get(0).getParseFile("image").getUrl());

        Intent viewer = new Intent(RuntimeEnvironment.getApplication(), CarouselActivity.class);
        // Created only: its pages' spinning progress bars never let Robolectric's looper go idle.
        ViewPager pager = Robolectric.buildActivity(CarouselActivity.class, viewer).create().get().findViewById(R.id.carousel_pager);
        assertEquals(1, pager.getAdapter().getCount());

        list.getAdapter().getView(1, null, list).findViewById(R.id.delete_video).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> shown(list).isEmpty());
        assertTrue(onServer.get(0).fetch().getBoolean("isDeleted"));
        assertTrue(DBUtil.getAlbumForGivenId(albumId).isEmpty());
    }

    @Test
    public void aFreshLoginListsEveryPhoto() throws Exception {
        String schoolId = TestSupport.logInAtNewSchool("Two Photo School");
        CarouselSetUpActivity activity = Robolectric.buildActivity(CarouselSetUpActivity.class).setup().get();
        activity.findViewById(R.id.setUpAlbumButton).performClick();
        TestSupport.waitFor(() -> activity.carouselSetUpAdapter != null);
        ListView list = activity.findViewById(R.id.imageListView);
        for (int color : new int[]{Color.RED, Color.BLUE}) {
            int before = shown(list).size();
            activity.findViewById(R.id.submitButton).performClick();
            pick(activity, picture(color + ".png", color));
            TestSupport.waitFor(() -> shown(list).size() == before + 1);
        }

        DBUtil.clearTable(); // logout; the next login brings the school back
        DBUtil.insertSchool(ParseObject.createWithoutData("School", schoolId).fetch());
        CarouselSetUpActivity again = Robolectric.buildActivity(CarouselSetUpActivity.class).setup().get();
        TestSupport.waitFor(() -> again.carouselSetUpAdapter != null);
        assertEquals(2, shown(again.findViewById(R.id.imageListView)).size());
    }

    @Test
    public void picksPlaysAndDeletesTheIntroVideo() throws Exception {
        TestSupport.logInAtNewSchool("Video School");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        CarouselSetUpActivity activity = Robolectric.buildActivity(CarouselSetUpActivity.class).setup().get();
        TestSupport.waitFor(() -> activity.carouselSetUpAdapter != null);
        activity.editVideo.performClick();
        pick(activity, Uri.fromFile(new File("/storage/emulated/0/DCIM/intro.mp4")));
        EnquiryPreferences preferences = new EnquiryPreferences(activity);
        assertEquals("/storage/emulated/0/DCIM/intro.mp4", preferences.getVideoPath());
        assertEquals(View.VISIBLE, activity.deleteVideo.getVisibility());

        activity.videoThumbnail.performClick();
        assertEquals(VideoPlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.deleteVideo.performClick();
        assertEquals("", preferences.getVideoPath());
        assertEquals(View.GONE, activity.deleteVideo.getVisibility());
    }

    @Test
    public void aPhotoPassesWholeThroughAParcelAndOneNotFullSizeShowsItsThumbnail() throws Exception {
        // a picked photo as the screen makes it, before its local row gets an id; a video's fields set
        Album picked = new Album("album1", "file:///red.png", "file:///red.png");
        picked.setIsFullSizeImage(true);
        picked.setAlbumType(2);
        picked.setAlbumVideoPath("https://example.com/intro.mp4");
        picked.setSchoolId("school1");
        picked.setCreatedAt(new Date(5000));
        picked.setOrder(3);
        assertEquals(0, picked.describeContents()); // no file descriptors in it
        Parcel parcel = Parcel.obtain();
        picked.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Album passed = Album.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertNull(passed.getId());
        assertTrue(passed.getIsFullSizeImage());
        assertEquals("file:///red.png", passed.getAvailableImagePath());
        assertEquals(2, passed.getAlbumType());
        assertEquals("https://example.com/intro.mp4", passed.getAlbumVideoPath());
        assertEquals("school1", passed.getSchoolId());
        assertEquals(new Date(5000), passed.getCreatedAt());
        assertEquals(3, passed.getOrder());

        Album synced = new Album("album1", "photo1", new Date(), "https://example.com/full.png", "https://example.com/thumb.png", 1, null);
        assertEquals("https://example.com/thumb.png", synced.getAvailableImagePath());
    }
}
