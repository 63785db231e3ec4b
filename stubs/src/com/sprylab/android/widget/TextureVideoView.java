/*
 * Stand-in for TextureVideoView (com.sprylab.android.widget, not served here): a plain view that
 * keeps its video path, listeners and whether it was asked to play; it decodes and draws no video.
 */
package com.sprylab.android.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * Stored listeners are never called, so no prepared, completion or error event arrives, unlike the
 * library's MediaPlayer-backed view.
 */
public class TextureVideoView extends TextureView {

    private String videoPath;
    private boolean shouldRequestAudioFocus = true;
    private boolean playing;
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnErrorListener onErrorListener;

    public TextureVideoView(Context context) {
        super(context);
    }

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextureVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Stored but never read: no audio focus is requested.
     */
    public void setShouldRequestAudioFocus(boolean shouldRequestAudioFocus) {
        this.shouldRequestAudioFocus = shouldRequestAudioFocus;
    }

    public void setVideoPath(String path) {
        this.videoPath = path;
        this.playing = false;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        this.onPreparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        this.onCompletionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        this.onErrorListener = listener;
    }

    public void start() {
        if (videoPath != null) {
            playing = true;
        }
    }

    public boolean isPlaying() {
        return playing;
    }
}
