/*
 * Follows the intro video from VideoPlayerActivity to FullScreenVideoActivity and back, then on to
 * NewEnquiryFormActivity. The video path comes from the preferences. Robolectric never prepares a
 * video, so the test calls each VideoView's onPrepared listener itself. Robolectric also launches
 * no activities, so the captured intents are used to build the next activity or to deliver its
 * result by hand. The playback position is handed over in both directions: 4000 ms into full
 * screen and 9000 ms back. With no path stored, the player opens the form and finishes during
 * setup.
 */
package com.obtavia.enquiry.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.VideoView;

import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVideoView;

/** J26: the intro video before the enquiry form (Home's form tile). */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    @Test
    public void playsTheVideoGoesFullScreenAndBackThenOpensTheForm() {
        String video = "/storage/emulated/0/DCIM/intro.mp4";
        // The stored path is what the player hands to its VideoView, as the next assertion checks.
        new EnquiryPreferences(RuntimeEnvironment.getApplication()).setVideoPath(video);
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class).setup().get();
        VideoView videoView = player.findViewById(R.id.videoView1);
        ShadowVideoView shadow = shadowOf(videoView);
        assertEquals(video, shadow.getVideoURIString());
        // The state is START after the prepared callback, which shows that the player starts
        // playback once the video is ready.
        shadow.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());

        // The seek sets a position before switching, so the test can check that full screen
        // resumes from it.
        videoView.seekTo(4000);
        player.mediaController.fullScreen.performClick();
        Intent toFullScreen = shadowOf(player).getNextStartedActivity();
        assertEquals(FullScreenVideoActivity.class.getName(), toFullScreen.getComponent().getClassName());
        // The full-screen activity is built from the captured intent, since Robolectric does not
        // start it on its own.
        FullScreenVideoActivity fullScreen = Robolectric.buildActivity(FullScreenVideoActivity.class, toFullScreen).setup().get();
        ShadowVideoView full = shadowOf((VideoView) fullScreen.findViewById(R.id.fullScreenVideoView));
        assertEquals(video, full.getVideoURIString());
        full.getOnPreparedListener().onPrepared(new MediaPlayer());
        // The full-screen view resumes at the position passed in, 4000 ms, once it is prepared.
        assertEquals(4000, ((VideoView) fullScreen.findViewById(R.id.fullScreenVideoView)).getCurrentPosition());
        ((VideoView) fullScreen.findViewById(R.id.fullScreenVideoView)).seekTo(9000);
        // Back ends full screen with RESULT_OK, and receiveResult delivers that result to the
        // player, which seeks to the returned 9000 ms.
        fullScreen.onBackPressed();
        ShadowActivity fullShadow = shadowOf(fullScreen);
        assertEquals(Activity.RESULT_OK, fullShadow.getResultCode());
        shadowOf(player).receiveResult(toFullScreen, fullShadow.getResultCode(), fullShadow.getResultIntent());
        assertEquals(9000, videoView.getCurrentPosition());

        // The button opens the form and finishes the player.
        player.findViewById(R.id.loginButton).performClick();
        assertEquals(NewEnquiryFormActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        assertTrue(player.isFinishing());
    }

    @Test
    public void withoutAVideoItGoesStraightToTheForm() {
        // No video path is set here, so setup alone opens the form and finishes the player.
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class).setup().get();
        assertEquals(NewEnquiryFormActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        assertTrue(player.isFinishing());
    }
}
