/*
 * Drives the album set-up screen under Robolectric against a Parse server. It checks that photos
 * picked from the gallery become Album rows on the server and in the local database, and that the
 * intro video path lands in preferences. Gallery picks are faked by writing a small solid-colour
 * PNG to the app cache and returning it as the result of the screen's last started activity, so
 * each pick must follow the click that opened the gallery. Tests poll the adapter and the progress
 * dialog because uploads and loads finish in the background. Helpers seed server rows directly for
 * refused writes and unreadable branches.
 */
package com.obtavia.enquiry.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.TestSupport;
import com.obtavia.enquiry.adapter.CarouselSetUpAdapter;
import com.obtavia.enquiry.model.Album;
import com.obtavia.enquiry.util.DBUtil;
import com.parse.ParseACL;
import com.parse.ParseFile;
import com.parse.ParseObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** J25: the school's album (photos on the server as ParseFiles) and the intro video. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // as AppStart starts the app
public class CarouselSetUpActivityTest {

    /**
     * Writes a 40 by 30 bitmap filled with one colour as a lossless PNG into the app's cache
     * directory and answers its file Uri; reusing a name overwrites the earlier file, so distinct
     * names keep each pick's bytes apart.
     */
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
        // Takes the intent the screen started last, which is the gallery request, and delivers
        // RESULT_OK with the Uri as its data, which runs the screen's result handling for that
        // request.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * Reads the photos through the screen's adapter field rather than the ListView, so the answer
     * is the adapter's backing list of Album objects, including rows not yet drawn.
     */
    private static List<Album> shown(ListView list) {
        return ((CarouselSetUpActivity) list.getContext()).carouselSetUpAdapter.getList();
    }

    /**
     * Covers the whole life of one photo: the album is created on first set-up, a red photo is
     * uploaded and replaced by a blue one in the same server row, the carousel shows it, and then
     * it is soft-deleted.
     */
    @Test
    public void createsTheAlbumThenAddsReplacesAndDeletesAPhoto() throws Exception {
        String schoolId = TestSupport.logInAtNewSchool("Album School");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CarouselSetUpActivity.class).putExtra("isTroughLogin", true);
        CarouselSetUpActivity activity = Robolectric.buildActivity(CarouselSetUpActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.imageListView);
        // With isTroughLogin set, the album is only made after this button is pressed; the wait
        // below ends once the screen has built its adapter.
        activity.findViewById(R.id.setUpAlbumButton).performClick();
        TestSupport.waitFor(() -> activity.carouselSetUpAdapter != null);
        String albumId = ParseObject.createWithoutData("School", schoolId).fetch().getString("enquiryAlbumId");
        // The new album id is written to the School row on the server with a fixed length of 36
        // characters and is copied into the local school record.
        assertEquals(36, albumId.length());
        assertEquals(albumId, DBUtil.getSchoolFromDB(schoolId).getEnquiryAlbumId());

        // The submit button opens the gallery; the wait that follows needs both a shown row and
        // its objectId, which only arrives after the server save.
        activity.findViewById(R.id.submitButton).performClick();
        pick(activity, picture("red.png", Color.RED));
        TestSupport.waitFor(() -> shown(list).size() == 1 && shown(list).get(0).getObjectId() != null);
        ParseObject photo = TestSupport.find("Album", "albumId", albumId).get(0);
        assertTrue(photo.getParseFile("image").getData().length > 0);
        // The local Album row keeps the ParseFile URL as its image path, which ties the local copy
        // to the uploaded file.
        assertEquals(photo.getParseFile("image").getUrl(), DBUtil.getAllAlbumsGivenObjectId(photo.getObjectId()).getImagePath());

        // Index 1 is the first photo because the ListView's adapter puts one row ahead of the
        // photos, while the photo adapter itself counts from 0.
        View row = list.getAdapter().getView(1, null, list);
        row.findViewById(R.id.edit).performClick();
        pick(activity, picture("blue.png", Color.BLUE));
        TestSupport.waitFor(() -> !photo.getParseFile("image").getUrl().equals(shown(list).get(0).getImagePath()) // the upload changes the shown row in the background: wait for the loader too
                && !activity.progressDialog.isShowing());
        // Replacing edits the existing row in place: the server still holds exactly one Album row
        // for this album, and it now points at the newly shown file.
        List<ParseObject> onServer = TestSupport.find("Album", "albumId", albumId);
        assertEquals(1, onServer.size());
        assertEquals(shown(list).get(0).getImagePath(), onServer.get(0).getParseFile("image").getUrl());

        Intent viewer = new Intent(RuntimeEnvironment.getApplication(), CarouselActivity.class);
        // Created only: its pages' spinning progress bars never let Robolectric's looper go idle.
        ViewPager pager = Robolectric.buildActivity(CarouselActivity.class, viewer).create().get().findViewById(R.id.carousel_pager);
        // The carousel reads the same album, so it has one page for the one photo.
        assertEquals(1, pager.getAdapter().getCount());

        // The photo row's delete button asks for confirmation; the positive button of that alert
        // commits the delete.
        list.getAdapter().getView(1, null, list).findViewById(R.id.delete_video).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> shown(list).isEmpty());
        // The server row is kept but flagged isDeleted, while the album's local rows are removed
        // outright, which is why the list became empty.
        assertTrue(onServer.get(0).fetch().getBoolean("isDeleted"));
        assertTrue(DBUtil.getAlbumForGivenId(albumId).isEmpty());
    }

    /**
     * Checks that a fresh login reloads every photo of the album from the server, not only the
     * ones cached locally.
     */
    @Test
    public void aFreshLoginListsEveryPhoto() throws Exception {
        String schoolId = TestSupport.logInAtNewSchool("Two Photo School");
        CarouselSetUpActivity activity = Robolectric.buildActivity(CarouselSetUpActivity.class).setup().get(); // loads the album once
        TestSupport.waitFor(() -> activity.carouselSetUpAdapter != null);
        ListView list = activity.findViewById(R.id.imageListView);
        for (int color : new int[]{Color.RED, Color.BLUE}) {
            // Each round waits for one more row than before, so the second upload is counted only
            // after the first has shown.
            int before = shown(list).size();
            activity.findViewById(R.id.submitButton).performClick();
            // The colour value doubles as the file name, giving each pick its own file.
            pick(activity, picture(color + ".png", color));
            TestSupport.waitFor(() -> shown(list).size() == before + 1);
        }

        // Clearing every table also drops the cached album rows, so the count asserted below can
        // only come from the server.
        DBUtil.clearTable(); // logout; the next login brings the school back
        DBUtil.insertSchool(ParseObject.createWithoutData("School", schoolId).fetch());
        CarouselSetUpActivity again = Robolectric.buildActivity(CarouselSetUpActivity.class).setup().get();
        TestSupport.waitFor(() -> again.carouselSetUpAdapter != null);
        assertEquals(2, shown(again.findViewById(R.id.imageListView)).size());
    }

    /**
     * The video pick goes to preferences only, with no upload; the storage read permission is
     * granted before the screen opens.
     */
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

        // Tapping the thumbnail starts the video player activity.
        activity.videoThumbnail.performClick();
        assertEquals(VideoPlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.deleteVideo.performClick();
        // Deleting resets the stored path to the empty string and hides the delete button again.
        assertEquals("", preferences.getVideoPath());
        assertEquals(View.GONE, activity.deleteVideo.getVisibility());
    }

    /** A photo of the album on the server, with the given ACL (null: the default). */
    private static ParseObject photo(String albumId, ParseACL acl) throws Exception {
        // The image is uploaded as its own ParseFile before the Album row that points at it is
        // saved.
        ParseFile image = new ParseFile("photo.png", Files.readAllBytes(new File(picture("photo.png", Color.RED).getPath()).toPath()));
        image.save();
        ParseObject photo = new ParseObject("Album");
        photo.put("albumId", albumId);
        photo.put("image", image);
        // Without an ACL the row keeps Parse's default access; a given ACL limits who may later
        // write it.
        if (acl != null) photo.setACL(acl);
        photo.save();
        return photo;
    }

    /** Logs in at a new school whose School row names its album; answers the album id. */
    private static String loggedInWithAlbum(String schoolName) throws Exception {
        // The screen finds its album through the School row's enquiryAlbumId, so setting it here
        // lets seeded photos appear without pressing the set-up button.
        String schoolId = TestSupport.logInAtNewSchool(schoolName);
        ParseObject school = ParseObject.createWithoutData("School", schoolId).fetch();
        school.put("enquiryAlbumId", "album-" + schoolId);
        school.save();
        return "album-" + schoolId;
    }

    /**
     * A second branch whose School row has an empty ACL cannot be read from the server, so
     * switching to it must clear the first branch's photos rather than leave them on screen.
     */
    @Test
    public void aBranchWhoseAlbumIsNotFoundShowsNoneOfTheLastBranchsPhotos() throws Exception {
        String albumId = loggedInWithAlbum("First Branch");
        photo(albumId, null);
        ParseObject second = new ParseObject("School");
        second.put("Name", "Second Branch");
        second.setACL(new ParseACL()); // the server gives this staff member nothing of it
        second.save();
        DBUtil.insertSchool(second);

        CarouselSetUpActivity activity = Robolectric.buildActivity(CarouselSetUpActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.imageListView);
        TestSupport.waitFor(() -> activity.carouselSetUpAdapter != null && shown(list).size() == 1);
        // Kept so the wait below can tell when the switch has built a new adapter.
        Object firstAdapter = activity.carouselSetUpAdapter;
        activity.headerName.performClick();
        ListView branches = ShadowDialog.getLatestDialog().findViewById(R.id.layout_list_school_list_LST_school);
        // Item 1 of the branch list is the second branch, inserted locally after the first.
        assertEquals("Second Branch", branches.getAdapter().getItem(1));
        branches.performItemClick(null, 1, 1);
        TestSupport.waitFor(() -> activity.carouselSetUpAdapter != firstAdapter && !activity.progressDialog.isShowing());
        assertTrue(shown(list).isEmpty());
        // The screen's album id no longer points at the first branch's album.
        assertNotEquals(albumId, activity.imagesAlbumId);
    }

    /**
     * A photo whose ACL allows only public reading cannot be changed by the signed-in staff
     * member, so replacing it fails on the server.
     */
    @Test
    public void aPhotoTheServerRefusesIsReportedAndTheOldOneKept() throws Exception {
        String albumId = loggedInWithAlbum("Refused Photo School");
        ParseACL readOnly = new ParseACL();
        readOnly.setPublicReadAccess(true); // no one here may change it
        ParseObject photo = photo(albumId, readOnly);

        CarouselSetUpActivity activity = Robolectric.buildActivity(CarouselSetUpActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.imageListView);
        TestSupport.waitFor(() -> activity.carouselSetUpAdapter != null && shown(list).size() == 1);
        list.getAdapter().getView(1, null, list).findViewById(R.id.edit).performClick();
        pick(activity, picture("green.png", Color.GREEN));
        TestSupport.waitFor(() -> "Photo not saved, please try again".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the local row still holds the original file URL, and the album still
        // has one local row.
        assertEquals(photo.getParseFile("image").getUrl(), DBUtil.getAllAlbumsGivenObjectId(photo.getObjectId()).getImagePath());
        assertEquals(1, DBUtil.getAlbumForGivenId(albumId).size());
    }

    /** A list handed to the photo list (setList) is the one it counts and draws, also a photo with no path yet. */
    @Test
    public void thePhotoListShowsTheListItIsGiven() throws Exception {
        // The screen's own load is awaited first so that its adapter exists; then its list is
        // replaced by one photo that has no image path.
        TestSupport.logInAtNewSchool("Listed Photo School");
        CarouselSetUpActivity activity = Robolectric.buildActivity(CarouselSetUpActivity.class).setup().get();
        TestSupport.waitFor(() -> activity.carouselSetUpAdapter != null);
        CarouselSetUpAdapter photos = activity.carouselSetUpAdapter;
        Album picked = new Album("album");
        photos.setList(Arrays.asList(picked));
        photos.notifyDataSetChanged();
        assertEquals(1, photos.getCount());
        View row = photos.getView(0, null, activity.findViewById(R.id.imageListView));
        // Rows are labelled by position counting from 1, and the edit button carries its Album as
        // the view tag so a click knows which photo to replace.
        assertEquals("Photo 1", ((TextView) row.findViewById(R.id.message)).getText().toString());
        assertEquals(picked, row.findViewById(R.id.edit).getTag());
    }

    /**
     * Writes a picked Album to a Parcel and reads it back, checking that every field set here
     * survives, then checks which path a synced Album that is not full size offers.
     */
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
        // The read position must be rewound to 0 after writing, or createFromParcel would start
        // past the written data.
        parcel.setDataPosition(0);
        Album passed = Album.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // A photo without a local row has a null id, and that null crosses the parcel intact.
        assertNull(passed.getId());
        assertTrue(passed.getIsFullSizeImage());
        assertEquals("file:///red.png", passed.getAvailableImagePath());
        assertEquals(2, passed.getAlbumType());
        assertEquals("https://example.com/intro.mp4", passed.getAlbumVideoPath());
        assertEquals("school1", passed.getSchoolId());
        assertEquals(new Date(5000), passed.getCreatedAt());
        assertEquals(3, passed.getOrder());

        Album synced = new Album("album1", "photo1", new Date(), "https://example.com/full.png", "https://example.com/thumb.png", 1, null);
        // An album not flagged as full size answers its thumbnail URL as the path to show, while
        // the full-size one above answered its own path.
        assertEquals("https://example.com/thumb.png", synced.getAvailableImagePath());
    }
}
