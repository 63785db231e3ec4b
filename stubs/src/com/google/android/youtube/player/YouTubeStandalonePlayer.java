/*
 * Stand-in for the YouTube Android Player API's YouTubeStandalonePlayer (the YouTube service is
 * not available here): it builds the intent for the YouTube app's standalone player, which no
 * activity here answers.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;

public final class YouTubeStandalonePlayer {

    private static final String ACTION = "com.google.android.youtube.api.StandalonePlayerActivity.START";
    private static final String EXTRA_RESULT = "initialization_result";

    private YouTubeStandalonePlayer() {
    }

    public static Intent createVideoIntent(Activity activity, String developerKey, String videoId,
            int timeMillis, boolean autoplay, boolean lightboxMode) {
        return new Intent(ACTION)
                .setPackage("com.google.android.youtube")
                .putExtra("developer_key", developerKey)
                .putExtra("video_id", videoId)
                .putExtra("start_time_millis", timeMillis)
                .putExtra("autoplay", autoplay)
                .putExtra("lightbox_mode", lightboxMode)
                .putExtra("app_package", activity.getPackageName());
    }

    public static YouTubeInitializationResult getReturnedInitializationResult(Intent data) {
        String result = data == null ? null : data.getStringExtra(EXTRA_RESULT);
        if (result != null) {
            try {
                return YouTubeInitializationResult.valueOf(result);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return YouTubeInitializationResult.UNKNOWN_ERROR;
    }
}
