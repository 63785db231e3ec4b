package com.dorretec.android.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.dorretec.android.device.AdIdProvider;
import com.dorretec.android.device.AdRequestParams;
import com.dorretec.android.listener.ManVideoPlayerErrorListener;
import com.dorretec.android.listener.ManVideoPlayerListener;
import com.dorretec.android.listener.ManVideoPlayerStartListener;
import com.dorretec.android.view_old.AdVideoView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Container of the bundled ad SDK's video player. An AdVideoView adds itself into it and takes
 * the listeners and the targeting values (age, gender) from it.
 * <p>
 * playAd asks the ad server for a video ad: AdRequestParams.serverUrl + "/movie.vod" with the
 * device's parameters. The ad server cannot be had in this build, so serverUrl is a setting that
 * points at no ad server (a test points it at this machine). The JSON answer goes to an
 * AdVideoView, which plays the ad it describes, or reports -400 when it describes none; no answer,
 * or one that is not JSON, reports -1.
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

    public ManVideoPlayerListener gettManVideoPlayerListner() {
        return playerListener;
    }

    public ManVideoPlayerErrorListener getManVideoPlayerErrorListner() {
        return errorListener;
    }

    public ManVideoPlayerStartListener getManVideoPlayerStartListner() {
        return startListener;
    }

    public String getUserAge() {
        return userAge;
    }

    public String getUserGender() {
        return userGender;
    }

    /**
     * Asks the ad server for an ad on a worker thread, then plays it here or reports why not.
     */
    public void playAd() {
        final Context context = getContext();
        final String url = AdRequestParams.serverUrl + "/movie.vod?" + AdIdProvider.getAdIdParam(context)
                + AdRequestParams.getDeviceParams(context, "4") + AdRequestParams.getMobileParams(context, "4")
                + "&age=" + userAge + "&gender=" + userGender + AdRequestParams.getRandomParam();
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                JSONObject answer = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = connection.getInputStream();
                        try {
                            ByteArrayOutputStream body = new ByteArrayOutputStream();
                            byte[] buffer = new byte[4096];
                            for (int n; (n = in.read(buffer)) > 0; ) {
                                body.write(buffer, 0, n);
                            }
                            answer = new JSONObject(body.toString("UTF-8"));
                        } finally {
                            in.close();
                        }
                    }
                } catch (Exception e) {
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                final JSONObject ad = answer;
                handler.post(new Runnable() {
                    public void run() {
                        showAd(ad);
                    }
                });
            }
        }).start();
    }

    private void showAd(JSONObject ad) {
        if (ad == null) {
            if (playerListener != null) {
                playerListener.onEvent(this, -1);
            }
            return;
        }
        // The view reads the ad while it is built and reports -400 when there is none; it is
        // shown only for an ad.
        final ManVideoPlayerListener listener = playerListener;
        final boolean[] noAd = new boolean[1];
        playerListener = new ManVideoPlayerListener() {
            public void onEvent(ManVideoPlayer player, int event) {
                noAd[0] |= event == -400;
                if (listener != null) {
                    listener.onEvent(player, event);
                }
            }

            public void onVideoDuration(ManVideoPlayer player, int duration) {
                if (listener != null) {
                    listener.onVideoDuration(player, duration);
                }
            }
        };
        AdVideoView view = new AdVideoView(getContext(), this, ad);
        playerListener = listener;
        if (!noAd[0]) {
            view.setupViews();
        }
    }
}
