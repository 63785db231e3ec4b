package com.dorretec.android.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.dorretec.android.listener.ManVideoPlayerErrorListener;
import com.dorretec.android.listener.ManVideoPlayerListener;
import com.dorretec.android.listener.ManVideoPlayerStartListener;

/**
 * Container of the bundled ad SDK's video player. An AdVideoView adds itself into it and takes
 * the listeners and the targeting values (age, gender) from it.
 * <p>
 * The ad server cannot be had in this build, so the player fetches no ad: asked to play one, it
 * reports that playing failed (event -1 and a MediaPlayer error) and shows nothing.
 */
public class ManVideoPlayer extends RelativeLayout {

    /**
     * Last action on the ad: 1 completed, 3 clicked, 4 incoming call; -1 none.
     */
    public int actionState = -1;

    private ManVideoPlayerListener playerListener;
    private ManVideoPlayerErrorListener errorListener;
    private ManVideoPlayerStartListener startListener;
    private String userAge = "";
    private String userGender = "";

    public ManVideoPlayer(Context context) {
        super(context);
    }

    public ManVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setManVideoPlayerListener(ManVideoPlayerListener listener) {
        this.playerListener = listener;
    }

    public void setManVideoPlayerErrorListener(ManVideoPlayerErrorListener listener) {
        this.errorListener = listener;
    }

    public void setManVideoPlayerStartListener(ManVideoPlayerStartListener listener) {
        this.startListener = listener;
    }

    public ManVideoPlayerListener gettManVideoPlayerListner() {
        return playerListener;
    }

    public ManVideoPlayerErrorListener getManVideoPlayerErrorListner() {
        return errorListener;
    }

    public ManVideoPlayerStartListener getManVideoPlayerStartListner() {
        return startListener;
    }

    public void setUserAge(String age) {
        this.userAge = age == null ? "" : age;
    }

    public String getUserAge() {
        return userAge;
    }

    public void setUserGender(String gender) {
        this.userGender = gender == null ? "" : gender;
    }

    public String getUserGender() {
        return userGender;
    }

    /**
     * Asks for an ad and plays it. No ad can be had here, so this reports the failure at once.
     */
    public void playAd() {
        if (playerListener != null) {
            playerListener.onEvent(this, -1);
        }
        if (errorListener != null) {
            errorListener.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }
}
