/*
 * Wraps one shared Google Mobile Ads rewarded video object and reports its load, reward and
 * failure events to a single caller-supplied listener. Callers get the object through getInstance,
 * then call loadVideoAd, wait for onAdReady, and call showVideoAd. The adLoaded flag is set true
 * by the load callback and cleared by a new load, a close, a reward or a failure. pauseVideoAd and
 * resumeVideoAd pass the stored context to the ad's own lifecycle methods.
 */
package net.ib.mn.utils;

import android.content.Context;
import android.os.Bundle;

import com.exodus.myloveidol.R;
import com.google.ads.mediation.tapjoy.TapjoyAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.vungle.mediation.VungleExtrasBuilder;

public class VideoAdManager {
    /**
     * Created lazily, once, by getInstance.
     */
    private static VideoAdManager instance;
    private Context context;
    private OnAdManagerListener listener;
    private RewardedVideoAd rewardedVideoAd;
    private AdRequest adRequest;
    private Bundle tapjoyExtras;
    private Bundle vungleExtras;
    /**
     * True only between onRewardedVideoAdLoaded and the next close, reward, failure or loadVideoAd
     * call.
     */
    private boolean adLoaded;
    private RewardedVideoAdListener rewardedVideoListener = new RewardedVideoAdListener() {
        @Override
        public void onRewardedVideoAdLoaded() {
                adLoaded = true;
                Util.log("onRewardedVideoAdLoaded");
            // The load is checked again through isLoaded, and no one is notified while no listener
            // is set.
            if(rewardedVideoAd != null && rewardedVideoAd.isLoaded() && listener != null) {
                listener.onAdReady();
            }
        }

        @Override
        public void onRewardedVideoAdOpened() {
            Util.log("onRewardedVideoAdOpened");
        }

        @Override
        public void onRewardedVideoStarted() {
            Util.log("onRewardedVideoStarted");
        }

        @Override
        public void onRewardedVideoAdClosed() {
            adLoaded = false;
            Util.log("onRewardedVideoAdClosed");
        }

        @Override
        public void onRewarded(RewardItem rewardItem) {
            // The flag is cleared before the listener hears of the reward.
            adLoaded = false;
            Util.log("onRewarded " + rewardItem.toString());
            if(listener != null) {
                listener.onRewarded2();
            }
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {
            Util.log("onRewardedVideoAdLeftApplication");
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int i) {
            // i is the error code passed by the ads library.
            Util.log("onRewardedVideoAdFailedToLoad " + i);
            adLoaded = false;
            if(listener != null) {
                listener.onAdFailed();
            }
        }

        @Override
        public void onRewardedVideoCompleted() {

        }
    };

    public VideoAdManager(Context context, OnAdManagerListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. The context from the
     * first call is kept for good, but each call replaces the listener, so only the latest caller
     * receives events.
     */
    public static synchronized VideoAdManager getInstance(Context context, OnAdManagerListener listener) {
        if(instance == null) {
            instance = new VideoAdManager(context, listener);
            instance.initAds();
        }
        instance.listener = listener;
        return instance;
    }

    /**
     * Must run before loadVideoAd, which uses rewardedVideoAd without a null check; getInstance
     * runs it once, right after creation.
     */
    public void initAds() {
        // admob
        MobileAds.initialize(context, context.getString(R.string.admob_app_id));
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
        rewardedVideoAd.setRewardedVideoAdListener(rewardedVideoListener);

        // vungle
        final String[] placementIds = { "YOUR_VUNGLE_PLACEMENT_ID" };
        vungleExtras = new VungleExtrasBuilder(placementIds)
                .setSoundEnabled(true)
                .build();

        // tapjoy
        tapjoyExtras = new TapjoyAdapter.TapjoyExtrasBundleBuilder()
                .setDebug(false)
                .build();
    }

    /**
     * Clears the flag and signals onLoadStarted before requesting, so the listener sees the start
     * before any later onAdReady or onAdFailed.
     */
    public void loadVideoAd() {
        adLoaded = false;
        if(listener != null) {
            listener.onLoadStarted();
        }

        // set adRequest
        adRequest = new AdRequest.Builder()
                .build();
        rewardedVideoAd.loadAd(context.getString(R.string.admob_unit_id_video), adRequest);
    }

    /**
     * Does nothing unless a video has finished loading, so an early call shows nothing and
     * notifies no one.
     */
    public void showVideoAd() {
        if(rewardedVideoAd != null && rewardedVideoAd.isLoaded()) {
            rewardedVideoAd.show();
        }
    }

    /**
     * Does nothing before initAds has created the ad object.
     */
    public void pauseVideoAd() {
        if(rewardedVideoAd != null) {
            rewardedVideoAd.pause(context);
        }
    }

    public void resumeVideoAd() {
        if(rewardedVideoAd != null) {
            rewardedVideoAd.resume(context);
        }
    }

    /**
     * Each method is called from the matching event: a load request, a finished load, a granted
     * reward, or a failed load.
     */
    public interface OnAdManagerListener {
        void onLoadStarted();
        void onAdReady();
        void onRewarded2();
        void onAdFailed();
    }
}
