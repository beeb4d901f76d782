/*
 * Plays a school video chosen from the device's gallery and then sends the user on to the next
 * screen. onCreate reads a saved video path from EnquiryPreferences. If one exists, the VideoView
 * plays it. If not, and the screen was opened after login, the video chooser layout is shown.
 * Otherwise next is called straight away. Picking a video runs through getVideo and request code
 * 1, and onActivityResult stores the chosen URI as path. The position field links the VideoView,
 * saved instance state and the full-screen player (request code 2), so playback resumes at the
 * same offset. The YouTube callbacks load youTubeURL, which setSchoolLogo fills from the school
 * record.
 */
package com.obtavia.enquiry.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.bumptech.glide.Glide;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.obtavia.enquiry.Constants;
import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.adapter.LeadsObject;
import com.obtavia.enquiry.model.School;
import com.obtavia.enquiry.ui.FullScreenMediaController;
import com.obtavia.enquiry.util.DBUtil;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * LeadsObject is implemented so the FullScreenMediaController, which receives this activity
 * through setOnItemClickListener, can call setLeadObjectId to open the full-screen player.
 */
public class VideoPlayerActivity extends AppCompatActivity implements YouTubePlayer.OnInitializedListener,LeadsObject {
    private YouTubePlayerFragment playerFragment;
    EnquiryPreferences enquiryPreferences;
    TextView schoolName;
    ImageView schoolLogoImage;
    RelativeLayout videoLayout;
    VideoView videoView;
    ImageView videoImage;
    RelativeLayout videoImageLayout;

    Button videoButton;
    Button nextButton;

    TextView infoTv;
    ImageView playButton;
    ImageView infoImage;
    String youTubeURL;
    FullScreenMediaController mediaController;
    private String YouTubeKey = "YOUR_YOUTUBE_API_KEY";
    private YouTubePlayer mPlayer;
    /**
     * Read from the launching intent's "isTroughLogin" extra in onCreate. It selects both the
     * startup branch and the destination in next.
     */
    private boolean isTroughLogin=false;
    String path;
    /**
     * Playback offset in milliseconds that onPrepared seeks to. It is set from restored state or
     * from the full-screen result and starts at 0.
     */
    int position = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_school);
        enquiryPreferences = new EnquiryPreferences(this);
        schoolName = findViewById(R.id.schoolNameTv);
        schoolLogoImage = findViewById(R.id.schoolLogo);
        videoView = findViewById(R.id.videoView1);
        DBUtil.updateDatabaseHelper(getApplicationContext());
        enquiryPreferences = new EnquiryPreferences(this);
        videoLayout = findViewById(R.id.video_layout);
        videoImageLayout = findViewById(R.id.videoImageLayout);
        videoImage = findViewById(R.id.videoImage);
        videoButton = findViewById(R.id.videoButton);
        nextButton = findViewById(R.id.loginButton);
        infoTv = findViewById(R.id.infoTv);
        playButton = findViewById(R.id.play_button);
        infoImage = findViewById(R.id.image);
        // getExtras() returns null when the activity is launched without extras, and the catch
        // turns that case into the default of false.
        try {
            isTroughLogin = getIntent().getExtras().getBoolean("isTroughLogin", false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A stored path plays immediately. With no path after login, the chooser layout is shown
        // and the next button is relabelled SKIP. With no path and no login, the activity leaves
        // at once; passing null is harmless because next never reads its view.
        path = enquiryPreferences.getVideoPath();
        if (path != null && path.length() > 0){
            playVideo();
        } else if(isTroughLogin){
            choseVideo();
            nextButton.setText("SKIP");
        } else {
            next(null);
        }



    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * For School Logo setup
     */
    public void setSchoolLogo() {
        // Loads the School record for the stored school ID. youTubeURL is set only when the record
        // exists, and the logo view is hidden when either the record or its logo bytes are
        // missing. SQL errors, out-of-memory errors during logo loading and runtime errors are
        // swallowed, so the views keep whatever state they had reached.
        try {
            School school = DBUtil.getSchoolFromDB(enquiryPreferences.getSchoolID());
            schoolName.setText(enquiryPreferences.getSchoolName());
            if (school != null){
                youTubeURL = school.getParseSchoolYoutubeUrl();
                schoolLogoImage.setVisibility(View.VISIBLE);
                byte[] logoImage = school.getLogoImage();
                if (logoImage != null) {
                    Glide.with(this)
                            .load(logoImage)
                            .into(schoolLogoImage);
                } else {
                    schoolLogoImage.setVisibility(View.GONE);
                }
            }else {
                schoolLogoImage.setVisibility(View.GONE);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }catch (OutOfMemoryError e){
            e.printStackTrace();
        }catch (RuntimeException e){
            e.fillInStackTrace();
        }
    }

    /**
     * A teacher arriving from login goes to NewEnquiryFormActivity, and any other role arriving
     * from login goes to HomePageActivity. Both use NEW_TASK|CLEAR_TASK so the back stack is
     * cleared and back cannot return here. Without login, the enquiry form is started and this
     * activity finishes, which removes it from the stack.
     */
    public void next(View view){
        if(isTroughLogin && enquiryPreferences.getUserRole() == Constants.TEACHERROLE){
            Intent intent = new Intent(VideoPlayerActivity.this,NewEnquiryFormActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }else if(isTroughLogin){
            Intent intent = new Intent(VideoPlayerActivity.this,HomePageActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }else {
            startActivity(new Intent(VideoPlayerActivity.this,NewEnquiryFormActivity.class));
            finish();
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean bWasRestored) {
        mPlayer = youTubePlayer;
        mPlayer.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_ORIENTATION);
        mPlayer.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE);
        mPlayer.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_SYSTEM_UI);
        if (!bWasRestored) {
            mPlayer.loadVideo(youTubeURL);
        }
        else {
            mPlayer.play();
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
        // The player reference is cleared so that no earlier player instance is kept after a
        // failed initialisation.
        mPlayer = null;
    }

    public void playVideo(){
        // The controller is built and attached once, then reused on later calls, so repeated
        // playVideo calls do not stack controllers.
        if(mediaController == null) {
            mediaController = new FullScreenMediaController(this);
            mediaController.setOnItemClickListener(this, true);
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
        }
        try {

            // Failures while setting the URI are logged, and the method carries on to register its
            // listeners.
            videoView.setVideoURI(Uri.parse(path));
        } catch(Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }
        videoView.requestFocus();
        // Seeking to position before start lets a restored or returned offset take effect. The
        // size-change listener re-anchors the controller to the view so the controller follows the
        // video's new dimensions.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.seekTo(position);
                videoView.start();
                mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                        mediaController.setAnchorView(videoView);

                    }
                });
            }
        });
        // Restarting on completion makes the video loop continuously.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                videoView.start();
            }
        });

    }
    @Override
    public void setLeadObjectId(String objectId) {
        callFullScreenActivity();
    }

    public void callFullScreenActivity(){
        // Passes the current offset and the path to the full-screen screen. Request code 2 lets
        // onActivityResult resume here at the offset reached there.
        Intent intent = new Intent(VideoPlayerActivity.this,FullScreenVideoActivity.class);
        intent.putExtra("CurrentPosition",videoView.getCurrentPosition());
        intent.putExtra("VideoPath",path);
        startActivityForResult(intent,2);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The offset is saved under "CurrentPosition" before pausing, and onRestoreInstanceState
        // reads it back under the same key.
        outState.putInt("CurrentPosition", videoView.getCurrentPosition());
        videoView.pause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The restored offset is also stored in the field, so a later onPrepared seeks to the same
        // place.
        position= savedInstanceState.getInt("CurrentPosition");
        videoView.seekTo(position);
        videoView.resume();
    }
    public void gotoSetupActivity(View view){
        final Activity activity = this;
        // Asks for READ_EXTERNAL_STORAGE through PermissionsManager. When it is granted, the
        // permission is checked again before the setup screen opens. When it is denied, the
        // settings pop-up is shown for that permission.
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(activity, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionsResultAction() {
            @Override
            public void onGranted() {
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                gotoSetupActivity();
            }
            @Override
            public void onDenied(String permission) {
                showPermissionDeniedPopUp(permission);
            }
        });

    }
    /**
     * Only reveals the chooser layout; the actual picking happens elsewhere.
     */
    public void choseVideo(){
        videoLayout.setVisibility(View.VISIBLE);
    }
    /**
     * The setup screen replaces this activity, which finishes right after starting it.
     */
    public void gotoSetupActivity(){
        Intent intent = new Intent(VideoPlayerActivity.this,CarouselSetUpActivity.class);
        startActivity(intent);
        finish();

    }
    public void choseVideoFromPhone(){
        try {
            // On Android N and later, StrictMode's disableDeathOnFileUriExposure is looked up by
            // reflection and invoked statically before the picker starts, and any failure there is
            // only logged. Any exception from building or starting the picker shows the no-gallery
            // dialog. The picker runs under request code 1.
            if (getVideo() != null) {
                Intent intent = getVideo();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    try{
                        Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                        m.invoke(null);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                startActivityForResult(intent, 1);


            } else {
                showErrorMessage();
            }
        } catch (Exception e) {
            showErrorMessage();
        }
    }
    /**
     * The dialog can be cancelled, and its OK button only dismisses it.
     */
    public void showErrorMessage(){
        AlertDialog.Builder innerBuilder;
        innerBuilder = new AlertDialog.Builder(VideoPlayerActivity.this)
                .setTitle("Ayoo!!")
                .setMessage("No Gallery in phone/tab to pick video ")

                .setCancelable(true)

                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
        ;
        innerBuilder.show();

    }
    public Intent getVideo() {
        final List<Intent> outPutIntents = new ArrayList<>();
        Intent mBaseIntent,mIntentVideo = null;

        mBaseIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        mBaseIntent.setType("video/*");
        addIntentsToList(this, outPutIntents, mBaseIntent);
        if (outPutIntents.size() > 0) {
            // get the last video selector or chooser intent
            mIntentVideo = outPutIntents.remove(outPutIntents.size()-1);
            // offer the remaining intents in the chooser
            mIntentVideo = Intent.createChooser(mIntentVideo, "Select video");
            mIntentVideo.putExtra(Intent.EXTRA_INITIAL_INTENTS, outPutIntents.toArray(new Parcelable[] {}));

        }

        if (mIntentVideo != null) {
            return mIntentVideo;
        }

        return mBaseIntent;
    }
    /**
     * Each resolved package gets its own copy of the intent, pinned with setPackage. The caller's
     * list is filled in place and also returned.
     */
    private static List<Intent> addIntentsToList(Context context, List<Intent> list, Intent intent) {
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resInfo) {
            String packageName = resolveInfo.activityInfo.packageName;
            Intent targeted = new Intent(intent);
            targeted.setPackage(packageName);
            list.add(targeted);

            Log.d("",  "Intent: " + intent.getAction() + " package: " + packageName);
        }
        return list;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 stores the picked URI string as path and in preferences, so the next launch
        // plays it directly. It then switches the screen to the chosen-video state and loads a
        // thumbnail built from the file path that getPath resolves. Any exception, including
        // missing result data, is logged, and UI changes made before the failure stay in place.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            try {
                path = data.getData().toString();
                enquiryPreferences.setVideoPath(path);
                videoImage.setVisibility(View.VISIBLE);
                videoImageLayout.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
                nextButton.setText("NEXT");
                infoTv.setTextSize(18);
                videoButton.setText("Change video");
                infoImage.setVisibility(View.GONE);
                Bitmap bitmap = createThumbnailFromPath(getPath(data.getData()), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                Glide.with(this)
                        .load(bitmap)
                        .into(videoImage);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }else if(requestCode == 2 && resultCode == RESULT_OK){
            position= data.getIntExtra("CurrentPosition",0);
            videoView.seekTo(position);
            videoView.resume();
        }
    }
    /**
     * Hides the chooser layout and plays the current path.
     */
    public void playVideo(View view){
        videoLayout.setVisibility(View.GONE);
        playVideo();
    }
    /**
     * Delegates to ThumbnailUtils, which returns null when no frame can be extracted from the
     * file.
     */
    public Bitmap createThumbnailFromPath(String filePath, int type){
        return ThumbnailUtils.createVideoThumbnail(filePath, type);
    }
    public String getPath(Uri uri)
    {
        // Queries the DATA column for the URI to get a file path. When the resolver returns no
        // cursor, the URI's own path part is used. The cursor is closed in finally, even when
        // reading fails.
        String[] projection = {MediaStore.Video.Media.DATA};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if(cursor == null) return uri.getPath();
        try {
            cursor.moveToFirst();
            int column_index = cursor.getColumnIndex(projection[0]);
            return cursor.getString(column_index);
        } finally {
            cursor.close();
        }
    }

    public void showPermissionDeniedPopUp(String permission){
        // The message names the denied permission. OK opens this app's details page in system
        // settings, built from a "package:" URI. It is started with request code 1, which
        // onActivityResult handles only when the result is RESULT_OK.
        String message = "onNeverShowAgain for " + permission + "\n";
        if (message.length() != 0) {
            new AlertDialog.Builder(this)
                    .setTitle("Go Settings and Grant Permission")
                    .setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", VideoPlayerActivity.this.getPackageName(), null));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                                try{
                                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                                    m.invoke(null);
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                            }
                            startActivityForResult(i,1);

                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }
}
