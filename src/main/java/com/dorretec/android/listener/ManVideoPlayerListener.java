package com.dorretec.android.listener;

import com.dorretec.android.view.ManVideoPlayer;

/**
 * Progress of an ad in a ManVideoPlayer. Event codes: 1 completed, 2 skipped, 7 started; -1
 * no answer from the ad server or failed to play, -400 no ad in the answer, -800 player could not be set up, -900 loading timed out.
 */
public interface ManVideoPlayerListener {
    void onEvent(ManVideoPlayer player, int event);

    /**
     * Length of the ad in milliseconds, once it is known.
     */
    void onVideoDuration(ManVideoPlayer player, int duration);
}
