/*
 * Takes a start position from the intent, or the saved position after a configuration change, and
 * seeks there once the VideoView is prepared. The position reached is saved on rotation and
 * returned to the caller on back. The controller reports its screen button through the LeadsObject
 * callback, which takes the same exit path as back.
 */
package com.obtavia.enquiry.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.obtavia.enquiry.R;
import com.obtavia.enquiry.adapter.LeadsObject;
import com.obtavia.enquiry.ui.FullScreenMediaController;

/**
 * Plays the "VideoPath" video full screen from "CurrentPosition" (ms). Back, or the controller's
 * screen button, returns RESULT_OK with the position reached as "CurrentPosition".
 */
public class FullScreenVideoActivity extends AppCompatActivity implements LeadsObject {

    VideoView videoView;
    int position = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar so the video uses the whole screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_full_screen_video);
        videoView = findViewById(R.id.fullScreenVideoView);

        position = getIntent().getIntExtra("CurrentPosition", 0);
        // A saved state wins over the intent, so rotating the device resumes where playback was
        // instead of at the original start.
        if (savedInstanceState != null)
            position = savedInstanceState.getInt("CurrentPosition", position);

        FullScreenMediaController mediaController = new FullScreenMediaController(this);
        mediaController.setOnItemClickListener(this, true);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        String path = getIntent().getStringExtra("VideoPath");
        if (path != null)
            videoView.setVideoURI(Uri.parse(path));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Seeking and starting wait for onPrepared, so they run once the media is ready;
                // after a rotation this resumes at the saved position.
                videoView.seekTo(position);
                videoView.start();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Loops like the player it was opened from.
                videoView.start();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read from the view, not the field, so the current playback point is kept rather than the
        // start position.
        outState.putInt("CurrentPosition", videoView.getCurrentPosition());
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        data.putExtra("CurrentPosition", videoView.getCurrentPosition());
        // RESULT_OK carries the current position, so the caller can resume its own player from it.
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * The controller's screen button leaves full screen the same way as back.
     */
    @Override
    public void setLeadObjectId(String objectId) {
        // The objectId argument is ignored.
        onBackPressed();
    }
}
