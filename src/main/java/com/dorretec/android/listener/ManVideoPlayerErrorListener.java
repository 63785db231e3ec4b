package com.dorretec.android.listener;

import android.media.MediaPlayer;

/**
 * Playback errors of an ad, with MediaPlayer's what/extra codes. The player is null when no
 * MediaPlayer was involved.
 */
public interface ManVideoPlayerErrorListener {
    void onError(MediaPlayer player, int what, int extra);
}
