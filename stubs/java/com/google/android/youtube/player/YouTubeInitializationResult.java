// Stand-in for the YouTube Android Player API (not served here): the result the stand-in
// YouTubePlayerFragment reports, as the YouTube service is never present.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SERVICE_MISSING
}
