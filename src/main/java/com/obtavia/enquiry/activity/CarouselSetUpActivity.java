/*
 * Manages the photo album and the video of the currently selected branch. The list shows the
 * album's photos between a video header and an "Add a photo" footer. EnquiryAlbum finds the
 * branch's album id in the local database, then in the server School object, and otherwise creates
 * a new UUID and writes it back to both; it then fills the list from local rows. Picked photos
 * come back through onActivityResult, sorted by request code, and ImageUpload uploads them as JPEG
 * ParseFiles linked to Album objects and updates the local row. Deleting a photo only flags the
 * server object, and the video path lives only in preferences.
 */
package com.obtavia.enquiry.activity;

import android.Manifest.permission;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.bumptech.glide.Glide;
import com.obtavia.enquiry.Constants;
import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.GlideUtil;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.adapter.CarouselSetUpAdapter;
import com.obtavia.enquiry.model.Album;
import com.obtavia.enquiry.model.School;
import com.obtavia.enquiry.ui.PageLoader;
import com.obtavia.enquiry.util.DBUtil;
import com.obtavia.enquiry.util.ParseUtil;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One activity instance holds the state that both AsyncTasks share: imagesAlbumId and schoolAlbums
 * are written in the background and read on the UI thread once a task ends.
 */
public class CarouselSetUpActivity extends AppCompatActivity {

    TextView headerName;

    EnquiryPreferences enquiryPreferences;

    ImageButton backButton;

    LinearLayout toolBarLayout;

    ListView listView;

    CarouselSetUpAdapter carouselSetUpAdapter;

    /**
     * Rows shown in the list. Each task and deleteAlbum replace this list instead of changing it
     * in place, and a new adapter is built from it each time.
     */
    List<Album> schoolAlbums = new ArrayList<>();

    /**
     * A single loader shared by loading, uploading and deleting, so every task shows and dismisses
     * the same dialog with the same text.
     */
    PageLoader progressDialog;

    RelativeLayout albumSetUpInfoLayout;

    /**
     * Album id of the current branch. It is reset to null at the start of each EnquiryAlbum run
     * until that run resolves it, and it is stamped on every newly added photo.
     */
    String imagesAlbumId;

    /**
     * True only when the launching intent carries isTroughLogin=true. It decides the first panel
     * shown and where next and the back button lead.
     */
    boolean isTroughLogin = false;

    /**
     * The row whose photo is being replaced, kept from editAlbum until the request-code-3 result
     * arrives.
     */
    Album selectedAlbum;

    /**
     * These video controls belong to the list header view, not to the activity layout, so they are
     * looked up on the inflated header.
     */
    Button editVideo;
    Button deleteVideo;
    ImageView videoThumbnail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_carousel_set_up);
        enquiryPreferences = new EnquiryPreferences(this);
        progressDialog = new PageLoader(this, "Updating photo...");

        // Refreshes the database helper before any DBUtil call here or in the tasks.
        DBUtil.updateDatabaseHelper(getApplicationContext());

        albumSetUpInfoLayout = (RelativeLayout) findViewById(R.id.albumSetUpInfoLayout);
        toolBarLayout = (LinearLayout) findViewById(R.id.toolBarLayout);
        listView = (ListView) findViewById(R.id.imageListView);
        backButton = (ImageButton) findViewById(R.id.leftButton);
        backButton.setImageResource(R.drawable.backward_white);
        headerName = (TextView) findViewById(R.id.headername);
        headerName.setText("ALBUM SETUP ");

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View header = inflater.inflate(R.layout.video_item, null, false);

        deleteVideo = (Button) header.findViewById(R.id.delete_video);
        editVideo = (Button) header.findViewById(R.id.edit_video);
        videoThumbnail = (ImageView) header.findViewById(R.id.video_view);

        // The header and footer are attached before any adapter is set, which older ListView
        // versions require.
        listView.addHeaderView(header);

        inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footer = inflater.inflate(R.layout.save_button, null, false);
        ((Button) footer.findViewById(R.id.submitButton)).setText("Add a photo");
        // The footer reuses a generic save layout with its button relabelled, so its press goes to
        // whatever handler that layout names.
        listView.addFooterView(footer);

        headerName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSchoolListForDirector();
            }
        });

        // Replaces the placeholder title with the stored branch name; tapping the title opens the
        // branch picker.
        headerName.setText(enquiryPreferences.getSchoolName());

        try {
            // getExtras returns null when the intent has no extras; the exception that follows is
            // caught and the flag keeps its false default.
            isTroughLogin = getIntent().getExtras().getBoolean("isTroughLogin", false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Arriving from login shows the info panel and waits for gotoSetupActivity before loading;
        // any other arrival loads the album at once.
        if (isTroughLogin) {
            toolBarLayout.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            albumSetUpInfoLayout.setVisibility(View.VISIBLE);
        } else {
            toolBarLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
            albumSetUpInfoLayout.setVisibility(View.GONE);
            new EnquiryAlbum().execute();
        }


    }

    public void next(View view) {

        // Coming from login: role 1 goes straight to a new enquiry, other roles go to the home page.

        if (isTroughLogin && enquiryPreferences.getUserRole() == Constants.TEACHERROLE) {
            Intent intent = new Intent(CarouselSetUpActivity.this, NewEnquiryFormActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else if (isTroughLogin) {
            Intent intent = new Intent(CarouselSetUpActivity.this, HomePageActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        // finish runs on every path. When the screen was not reached from login it is the only
        // effect, which returns to the calling screen.
        finish();

    }

    /**
     * Switches from the info panel to the list and starts the same load that onCreate runs for
     * non-login arrivals.
     */
    public void gotoSetupActivity(View view) {
        toolBarLayout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.VISIBLE);
        albumSetUpInfoLayout.setVisibility(View.GONE);
        new EnquiryAlbum().execute();
    }

    public void leftButtonClicked(View view) {
        // From login, home opens in a cleared new task, which also removes this screen; otherwise
        // the screen simply closes.
        if (isTroughLogin) {
            Intent intent = new Intent(CarouselSetUpActivity.this, HomePageActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else
            finish();
    }

    /**
     * The header opens this picker through its title. The dialog appears only when more than one
     * distinct branch remains locally; with zero or one branch a tap does nothing.
     */
    public void showSchoolListForDirector() {

        final ArrayList<String> schoolNames = new ArrayList<>();

        final List<School> finalSchools = new ArrayList<>();
        List<String> branchIds = new ArrayList<>();
        try {
            List<School> allSchools = DBUtil.getSchools();
            for (School s : allSchools) {
                // Rows are de-duplicated by branch id, and later duplicates are deleted from the
                // local database. For example, rows with branch ids A, A, B keep the first A and B
                // and delete the second A.
                if (branchIds.contains(s.getBranchId())) {
                    DBUtil.deleteSchool(s);
                } else {
                    branchIds.add(s.getBranchId());
                    finalSchools.add(s);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < finalSchools.size(); i++) {
            schoolNames.add(finalSchools.get(i).getName());
        }

        if (schoolNames.size() > 1) {
            final Dialog alertDialog = new Dialog(this);
            LayoutInflater inflater = getLayoutInflater();
            View convertView = inflater.inflate(R.layout.selection_item_list, null);
            alertDialog.setContentView(convertView);
            alertDialog.setTitle("Select Branch..");
            ListView lv = (ListView) convertView.findViewById(R.id.layout_list_school_list_LST_school);
            lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, schoolNames.toArray(new String[schoolNames.size()])));
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes finalSchools directly, because schoolNames was built from
                    // it in the same order.
                    updateSchool(finalSchools.get(position));
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Saves the chosen branch to preferences first, so the title and the EnquiryAlbum run that
     * follows both read the new branch.
     */
    private void updateSchool(School school) {
        enquiryPreferences.setSchoolName(school.getName());
        enquiryPreferences.setSchoolID(school.getBranchId());
        headerName.setText(enquiryPreferences.getSchoolName());
        new EnquiryAlbum().execute();
    }

    private void dataSavedDialog() {

        // The shared loader is closed first. The dialog cannot be cancelled, so its OK text is the
        // only way out, and it also closes this screen.
        progressDialog.dismiss();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.carousel_image_layout);
        dialog.setCancelable(false);
        TextView next = (TextView) dialog
                .findViewById(R.id.dialog_ok);
        next.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {
                finish();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void saveEntry(View view) {
        // Request code 2 marks the picked image as a new photo for the current album. Without a
        // network connection nothing is picked.
        if (checkNetworkConnection()) {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    // Reflection reaches a StrictMode method that is not in the public SDK. Any
                    // failure is only logged, and the picker still starts.
                    StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            startActivityForResult(Intent.createChooser(intent, "Select File"), 2);
        } else {
            Toast.makeText(this, "Please check internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    public void onClickAddVideo(View view) {

        // After the grant, callGallery asks for the same permission again; that second request
        // returns at once when it is already granted.
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this, new String[]{permission.READ_EXTERNAL_STORAGE}, new PermissionsResultAction() {
            @Override
            public void onGranted() {
                // Checks the grant with the platform once more; if it is still missing, nothing
                // opens.
                if (ActivityCompat.checkSelfPermission(CarouselSetUpActivity.this, permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                callGallery();
            }

            @Override
            public void onDenied(String permission) {
                showPermissionDeniedPopUp(permission);
            }
        });

    }

    public void deleteVideo(View view) {

        // Clearing the stored path is what onClickVideo and EnquiryAlbum.onPostExecute check, so
        // from now on the video counts as removed; the header then offers ADD.
        enquiryPreferences.setVideoPath("");
        Bitmap bitmap = createThumbnailFromPath(enquiryPreferences.getVideoPath(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
        Glide.with(CarouselSetUpActivity.this).load(bitmap).into(videoThumbnail);
        deleteVideo.setVisibility(View.GONE);
        editVideo.setText("ADD");
    }

    public void onClickVideo(View view) {

        // The player starts with no extras and only when a non-empty path is stored.
        if (enquiryPreferences.getVideoPath() != null && enquiryPreferences.getVideoPath().length() > 0) {
            Intent intent = new Intent(CarouselSetUpActivity.this, VideoPlayerActivity.class);
            startActivity(intent);
        } else {
            Toast.makeText(CarouselSetUpActivity.this, "Add video to view", Toast.LENGTH_SHORT).show();
        }


    }

    public void showPermissionDeniedPopUp(final String permission) {
        StringBuilder message = null;
        message = new StringBuilder();
        // The message always holds the permission name, so the length check below always passes
        // and the dialog is always shown.
        message.append("onNeverShowAgain for " + permission);
        message.append("\n");
        if (message.length() != 0) {
            new AlertDialog.Builder(this).setTitle("Go Settings and Grant Permission").setMessage(message.toString())
                    .setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    Intent intent = new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package",
                            CarouselSetUpActivity.this.getPackageName(), null));

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        try {
                            StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // This reuses request code 1, the same code as the video chooser; see
                    // onActivityResult.
                    startActivityForResult(intent, 1);
                    dialog.dismiss();
                }
            }).show();
        }
    }

    /**
     * @param filePath  the path of the file for which thumbnail is required
     * @param imageType the thumbnail kind passed to ThumbnailUtils
     * @return thumbnail of the video file
     */
    public Bitmap createThumbnailFromPath(String filePath, int imageType) {
        return ThumbnailUtils.createVideoThumbnail(filePath, imageType);
    }


    public void callGallery() {
        // Opens the video chooser with request code 1, whose result stores the video path. A
        // denial here is ignored.
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this, new String[]{permission.READ_EXTERNAL_STORAGE}, new PermissionsResultAction() {
            @Override
            public void onGranted() {
                if (getVideo() != null) {
                    Intent intent = getVideo();
                    startActivityForResult(intent, 1);
                } else {
                    showErrorMessage();
                }
            }

            @Override
            public void onDenied(String permission) {
            }
        });
    }

    public void showErrorMessage() {
        new AlertDialog.Builder(CarouselSetUpActivity.this).setTitle("Ayoo!!").setMessage("No Gallery in phone/tab to pick video ")
                .setCancelable(true).setNegativeButton("CLOSE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Builds a chooser over a copy of the pick intent for each app that can handle it. With three
     * matching apps, the third copy becomes the chooser's base and the first two go in as initial
     * intents; with none, the plain pick intent is returned.
     */
    public Intent getVideo() {
        Intent chooserIntent = null;

        List<Intent> intentList = new ArrayList<>();

        Intent pickIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickIntent.setType("video/*");
        intentList = addIntentsToList(this, intentList, pickIntent);

        if (intentList.size() > 0) {
            chooserIntent = Intent.createChooser(intentList.remove(intentList.size() - 1),
                    "Select video");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
        }
        return chooserIntent != null ? chooserIntent : pickIntent;
    }

    /**
     * Adds a copy of 'intent' targeted at each app capable of handling it to 'list'.
     */
    private static List<Intent> addIntentsToList(Context context, List<Intent> list, Intent intent) {
        // Flags 0 list every matching activity, so an app with two matching activities adds two
        // copies that point to the same package.
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resInfo) {
            String packageName = resolveInfo.activityInfo.packageName;
            Intent targetedIntent = new Intent(intent);
            targetedIntent.setPackage(packageName);
            list.add(targetedIntent);
            Log.d("", "Intent: " + intent.getAction() + " package: " + packageName);
        }
        return list;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Request code 1 is shared by the video chooser and the app settings screen opened from
        // the permission pop-up, and both are handled here.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            try {
                // The real file path is read from MediaStore and kept in preferences; the
                // thumbnail is built from that stored path.
                String filePath = getPath(data.getData());
                enquiryPreferences.setVideoPath(filePath);
                Bitmap bitmap = createThumbnailFromPath(enquiryPreferences.getVideoPath(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                Glide.with(CarouselSetUpActivity.this).load(bitmap).into(videoThumbnail);
                deleteVideo.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            try {
                String filePath = "file://" + getPath(data.getData());
                // The picked path is used for both path fields until the upload replaces them with
                // server URLs.
                Album album = new Album(imagesAlbumId, filePath, filePath);
                album.setIsFullSizeImage(true);
                // The local row is created before the upload, and ImageUpload deletes it again if
                // the upload fails while the row still has no object id.
                DBUtil.createAlbum(album);
                new ImageUpload(album, filePath).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            try {
                // This replaces the photo of the row chosen in editAlbum. selectedAlbum carries
                // its object id, so the upload updates that server object.
                String filePath = "file://" + getPath(data.getData());
                new ImageUpload(selectedAlbum, filePath).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);

        if (cursor != null) {
            // Assumes the query returned a row. On an empty cursor the read throws, and every
            // caller catches that; the cursor is closed either way. When the query returns null,
            // the URI's own path is used.
            try {
                cursor.moveToFirst();
                return cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            } finally {
                cursor.close();
            }
        } else {
            return uri.getPath();
        }
    }

    public void deleteAlbum(View view) {
        if (checkNetworkConnection()) {
            // The row's Album is taken from the clicked view's tag.
            final Album album = (Album) view.getTag();
            new AlertDialog.Builder(CarouselSetUpActivity.this).setTitle("").setMessage("Please chose a video from phone Gallery")
                    .setCancelable(true).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            }).setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // A new ParseObject with a known object id and one changed field updates only
                    // isDeleted on the server; the row is flagged, not removed there.
                    ParseObject parseObject = new ParseObject("Album");
                    parseObject.setObjectId(album.getObjectId());
                    parseObject.put("isDeleted", true);
                    ParseACL acl = new ParseACL();
                    // Only the branch's admin role can read and write the flagged object. For
                    // branch id abc the role is abc_Admin.
                    acl.setRoleWriteAccess(enquiryPreferences.getSchoolID() + "_Admin", true);
                    acl.setRoleReadAccess(enquiryPreferences.getSchoolID() + "_Admin", true);
                    parseObject.setACL(acl);

                    progressDialog.show();
                    parseObject.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException p) {
                            // The local row is removed only after the server save succeeds, and
                            // the list is then rebuilt from the database for the current album id.
                            if (p == null) {
                                try {
                                    DBUtil.deleteAlbum(album);

                                    progressDialog.dismiss();

                                    schoolAlbums = DBUtil.getAlbumForGivenId(imagesAlbumId);

                                    carouselSetUpAdapter = new CarouselSetUpAdapter(getApplicationContext(), getLayoutInflater(), schoolAlbums);
                                    listView.setAdapter(carouselSetUpAdapter);

                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // When the save fails, the loader is closed and the local row and
                                // the list stay as they were.
                                progressDialog.dismiss();
                            }
                        }
                    });
                }
            }).show();
        } else {
            Toast.makeText(CarouselSetUpActivity.this, "Please check internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    public void editAlbum(View view) {
        if (checkNetworkConnection()) {
            // Remembers the row for the request-code-3 result, which uploads a new image into that
            // same album object.
            selectedAlbum = (Album) view.getTag();
            Intent intent = new Intent(Intent.ACTION_PICK,
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            startActivityForResult(Intent.createChooser(intent, "Select File"), 3);
        } else {
            Toast.makeText(this, "Please check internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uploads a picked image for one album row, updates the local row, and reloads the list. The
     * returned value is 0 when the upload failed, which the user is told.
     */
    public class ImageUpload extends AsyncTask<Void, ParseObject, Integer> {

        Album album;
        String path;

        public ImageUpload(Album album, String path) {
            this.album = album;
            this.path = path;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... voids) {

            try {
                String imagePath = path;
                // strip the "file://" prefix
                imagePath = imagePath.substring(7, imagePath.length());

                BitmapFactory.Options options = null;
                options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // fall back to smaller sizes when decoding fails
                Bitmap bitmap = GlideUtil.decodeSampledBitmapFromResource(imagePath, 612, 816);
                if (bitmap == null) {
                    bitmap = GlideUtil.decodeSampledBitmapFromResource(imagePath, 540, 720);
                    if (bitmap == null) {
                        bitmap = GlideUtil.decodeSampledBitmapFromResource(imagePath, 483, 643);
                        if (bitmap == null) {
                            bitmap = GlideUtil.decodeSampledBitmapFromResource(imagePath, 360, 480);
                        }
                    }
                }

                // When every sampled size fails, the file is decoded at full size as the last
                // attempt.
                if (bitmap == null)
                    bitmap = BitmapFactory.decodeFile(imagePath);

                if (bitmap != null) {


                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // The upload is a JPEG at quality 60 made from the decoded, possibly
                    // downsampled, bitmap, not the original file.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
                    byte[] byteArray = stream.toByteArray();

                    // Create the ParseFile
                    ParseFile file = new ParseFile("file.jpg", byteArray);
                    // The blocking save is allowed because doInBackground runs off the UI thread.
                    // A failure throws into the catch below, which returns 0.
                    file.save();

                    ParseObject parseObject = new ParseObject("Album");
                    parseObject.put("albumId", album.getAlbumId());
                    parseObject.put("image", file);

                    // A known object id makes the save update that server object, which is how a
                    // photo is replaced; without one a new Album object is created.
                    if (album.getObjectId() != null && album.getObjectId().length() > 0)
                        parseObject.setObjectId(album.getObjectId());

                    ParseACL acl = new ParseACL();
                    acl.setRoleWriteAccess(enquiryPreferences.getSchoolID() + "_Admin", true);
                    acl.setRoleReadAccess(enquiryPreferences.getSchoolID() + "_Admin", true);
                    parseObject.setACL(acl);
                    // Without an album id nothing is sent, and the values copied below come only
                    // from what was set on the object locally.
                    if (album.getAlbumId() != null && album.getAlbumId().length() > 0)
                        parseObject.save();
                    album.setObjectId(parseObject.getObjectId());
                    album.setCreatedAt(parseObject.getCreatedAt());
                    album.setAlbumLocalImagePath(imagePath);

                    // thumbnailImage is read only when the object holds it; when it is absent the
                    // row keeps its previous thumbnail path.
                    if (parseObject.get("thumbnailImage") != null) {
                        ParseFile thumbNailImage = parseObject.getParseFile("thumbnailImage");
                        album.setThumbnailPath(thumbNailImage.getUrl());
                    }

                    if (parseObject.get("image") != null) {
                        ParseFile image = parseObject.getParseFile("image");
                        album.setImagePath(image.getUrl());
                    }

                    // Writes the server id, the creation time and the URLs into the local row, and
                    // the reload below reads them back.
                    DBUtil.updateAlbum(album);
                }

                // The list is reloaded even when no bitmap could be decoded, so onPostExecute
                // always has fresh rows on success.
                schoolAlbums = DBUtil.getAlbumForGivenId(imagesAlbumId);

            } catch (Exception e) {
                e.printStackTrace();
                // The photo did not reach the server: a row made for it here is taken out again.
                try {
                    if (album.getObjectId() == null)
                        DBUtil.deleteAlbum(album);
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
                return 0;
            }

            // Any non-zero value counts as success; onPostExecute checks only for 0.
            return 3;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // The list is rebuilt in both cases, so a row removed after a failed upload also
            // disappears from view.
            if (result == 0)
                Toast.makeText(CarouselSetUpActivity.this, "Photo not saved, please try again", Toast.LENGTH_SHORT).show();
            carouselSetUpAdapter = new CarouselSetUpAdapter(getApplicationContext(), getLayoutInflater(), schoolAlbums);
            listView.setAdapter(carouselSetUpAdapter);
        }
    }

    /**
     * Resolves the current branch's album id, copies its Album objects from the server into the
     * local database and shows the local rows. Each run starts with an empty list.
     */
    public class EnquiryAlbum extends AsyncTask<ParseObject, ParseObject, Boolean> {

        @Override
        protected Boolean doInBackground(ParseObject... params) {

            try {
                // A branch switch runs this task again: nothing of the previous branch's album is kept.
                imagesAlbumId = null;
                schoolAlbums = new ArrayList<>();

                // The local School row is tried first, and the server is asked only when that row
                // has no album id.
                School school = DBUtil.getSchoolFromDB(enquiryPreferences.getSchoolID());
                if (school != null && school.getEnquiryAlbumId() != null && school.getEnquiryAlbumId().length() > 0) {
                    imagesAlbumId = school.getEnquiryAlbumId();
                } else {
                    ParseObject parseObject = ParseUtil.getParseObject("School", "objectId", enquiryPreferences.getSchoolID());
                    if (parseObject != null) {
                        // Merges the fetched server object into the local row, and the album id is
                        // then read from the merged result.
                        school = DBUtil.updateSchool(school, parseObject);
                        if (school != null)
                            imagesAlbumId = school.getEnquiryAlbumId();
                    }
                }


                if (imagesAlbumId != null && imagesAlbumId.length() > 0) {
                    // Server rows are inserted locally only when some exist. The list always comes
                    // from the local database, so earlier local rows for this id show too.
                    List<ParseObject> parseObjects = ParseUtil.getParseObjects("Album", "albumId", imagesAlbumId);
                    if (parseObjects != null && parseObjects.size() > 0) {
                        DBUtil.insertAlbum(parseObjects);
                    }

                    schoolAlbums = DBUtil.getAlbumForGivenId(imagesAlbumId);

                } else {
                    // With no album id anywhere, a new UUID becomes the album id and is saved on
                    // the server School object and then on the local row.
                    imagesAlbumId = UUID.randomUUID().toString();
                    ParseObject school_parseObject = new ParseObject("School");
                    school_parseObject.setObjectId(enquiryPreferences.getSchoolID());
                    school_parseObject.put("enquiryAlbumId", imagesAlbumId);
                    // The branch's admin role can read and write the School object, while the
                    // teacher and parent roles of the same branch can only read it.
                    ParseACL acl_school_object = new ParseACL();
                    acl_school_object.setRoleWriteAccess(enquiryPreferences.getSchoolID() + "_Admin", true);
                    acl_school_object.setRoleReadAccess(enquiryPreferences.getSchoolID() + "_Admin", true);
                    acl_school_object.setRoleWriteAccess(enquiryPreferences.getSchoolID() + "_Teacher", false);
                    acl_school_object.setRoleReadAccess(enquiryPreferences.getSchoolID() + "_Teacher", true);
                    acl_school_object.setRoleWriteAccess(enquiryPreferences.getSchoolID() + "_Parent", false);
                    acl_school_object.setRoleReadAccess(enquiryPreferences.getSchoolID() + "_Parent", true);
                    school_parseObject.setACL(acl_school_object);
                    school_parseObject.save();
                    school_parseObject.save();
                    school.setEnquiryAlbumId(imagesAlbumId);

                    DBUtil.updateSchool(school);
                }


            } catch (SQLException e) {
                // Both handlers only log; onPostExecute still runs and shows whatever schoolAlbums
                // holds at that point.
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }


            return null;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }


        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            progressDialog.dismiss();

            // The header reflects the stored video: with a path it shows a thumbnail and Change,
            // and without one it shows Add and hides delete.
            if (enquiryPreferences.getVideoPath() != null && enquiryPreferences.getVideoPath().length() > 0) {
                Bitmap bitmap = createThumbnailFromPath(enquiryPreferences.getVideoPath(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                Glide.with(CarouselSetUpActivity.this).load(bitmap).into(videoThumbnail);
                editVideo.setText("Change");
                deleteVideo.setVisibility(View.VISIBLE);
            } else {
                editVideo.setText("Add");
                deleteVideo.setVisibility(View.GONE);
            }

            // A new adapter replaces the old one on each load instead of notifying it.
            carouselSetUpAdapter = new CarouselSetUpAdapter(getApplicationContext(), getLayoutInflater(), schoolAlbums);
            listView.setAdapter(carouselSetUpAdapter);

        }
    }

    public boolean checkNetworkConnection() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // This reports only that a network is active and connected; it does not show that the
        // server can be reached.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

}
