package com.dorretec.android.listener;

import com.dorretec.android.view_old.AdVideoView;

/**
 * The ad view has started playing.
 */
public interface ManVideoPlayerStartListener {
    void onStart(AdVideoView view, int state);
}
