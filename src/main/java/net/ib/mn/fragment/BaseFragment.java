package net.ib.mn.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.exodus.myloveidol.R;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.firebase.analytics.FirebaseAnalytics;

import net.ib.mn.activity.BaseActivity;
import net.ib.mn.utils.Util;

/**
 * Base of the app's fragments: the host as a BaseActivity, messages, analytics, the visibility hook
 * of pager tabs, and the three muted video slots that rows and headers play their idol clips in.
 */
public class BaseFragment extends Fragment {

    /**
     * The players of the three slots, taken from the host's players when a clip starts.
     */
    public static SimpleExoPlayer player1, player2, player3;

    /**
     * This device's id, sent with a sign-up.
     */
    public String deviceId;

    /**
     * The player views of the three slots (header names and list names of the same views).
     */
    public View firstPhoto, secondPhoto, thirdPhoto;
    public View mediaView1, mediaView2, mediaView3;

    /**
     * True between onResume and onPause.
     */
    public boolean isActive;
    /**
     * True while the fragment is the visible tab.
     */
    public boolean visibleToUser = true;

    private boolean afterGaon;
    /** A pager made this page the shown one before it had its views; the hooks hear of it in onResume. */
    private boolean shownBeforeViews;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        deviceId = Util.getAndroidId(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        isActive = true;
        if (shownBeforeViews && getUserVisibleHint()) {
            shownBeforeViews = false;
            onVisibilityChanged(true);
            onUserVisibilityChanged(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isActive = false;
    }

    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    /**
     * The activity that listeners of requests started here report to.
     */
    public BaseActivity getListenerContext() {
        return getBaseActivity();
    }

    /**
     * A pager tells its pages which one is shown. The hooks hear of a change only once the page has
     * its views (a pager also sets the hint on pages it has not attached yet).
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        boolean changed = getUserVisibleHint() != isVisibleToUser;
        super.setUserVisibleHint(isVisibleToUser);
        visibleToUser = isVisibleToUser;
        if (changed && getView() != null && getActivity() != null) {
            onVisibilityChanged(isVisibleToUser);
            onUserVisibilityChanged(isVisibleToUser);
        } else if (getView() == null) {
            shownBeforeViews = isVisibleToUser;
        }
    }

    /**
     * Called when this fragment becomes the shown tab of a pager, or stops being it.
     */
    protected void onVisibilityChanged(boolean visible) {
        visibleToUser = visible;
    }

    /**
     * The same hook under the name some fragments use.
     */
    protected void onUserVisibilityChanged(boolean visible) {
        visibleToUser = visible;
    }

    protected void setAfterGaon(boolean isAfterGaon) {
        afterGaon = isAfterGaon;
    }

    public void showMessage(String message) {
        BaseActivity activity = getBaseActivity();
        if (activity != null && message != null) {
            activity.showAlert(message);
        }
    }

    public void showError(String message) {
        showMessage(message);
    }

    /**
     * For screens whose voting is closed: the list's empty text says so.
     */
    public void showNotVotable() {
        View root = getView();
        TextView empty = root == null ? null : (TextView) root.findViewById(R.id.text_empty);
        if (empty != null) {
            empty.setText(R.string.msg_not_votable);
            empty.setVisibility(View.VISIBLE);
        } else if (getActivity() != null) {
            showMessage(getString(R.string.msg_not_votable));
        }
    }

    /**
     * Marks a list header with its category and shows it.
     */
    public void setupHeader(View header, boolean visible, String category) {
        if (header == null) {
            return;
        }
        header.setTag(category);
        header.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Firebase analytics: event name is the fragment's class name plus "_" plus param.
     */
    public void logUiEvent(String event, String param) {
        try {
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getActivity());
            Bundle bundle = new Bundle();
            bundle.putString("ui_action", event);
            analytics.logEvent(getClass().getSimpleName() + "_" + param, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void trackEvent(String event, String param) {
        logUiEvent(event, param);
    }

    // ----- the three video slots -----

    /**
     * Plays the clip of slot 0, 1 or 2 in the player view, muted and looping. The picture stays
     * until the player draws its first frame (BaseActivity's "start_rendering" broadcast); a url
     * that is not a clip leaves the picture alone.
     */
    public void startPlayer(int slot, PlayerView playerView, ImageView photo, String url) {
        BaseActivity activity = getBaseActivity();
        if (activity == null || playerView == null) {
            return;
        }
        SimpleExoPlayer player = slot == 0 ? activity.firstVideoPlayer
                : slot == 1 ? activity.secondVideoPlayer : activity.thirdVideoPlayer;
        setSlot(slot, playerView, player);
        if (player == null || url == null || !isClip(url)) {
            playerView.setVisibility(View.INVISIBLE);
            if (photo != null) {
                photo.setVisibility(View.VISIBLE);
            }
            return;
        }
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(activity, "myloveidol/1.0", bandwidthMeter);
        ExtractorMediaSource mediaSource = new ExtractorMediaSource(Uri.parse(url),
                dataSourceFactory, new DefaultExtractorsFactory(), null, null);
        playerView.setUseController(false);
        playerView.setPlayer(player);
        player.prepare(new LoopingMediaSource(mediaSource));
        player.setPlayWhenReady(true);
    }

    public void playHeaderVideo(int slot, PlayerView playerView, ImageView photo, String url) {
        startPlayer(slot, playerView, photo, url);
    }

    /**
     * Stops the clip of a slot.
     */
    public void stopPlayer(SimpleExoPlayer player) {
        if (player != null) {
            player.setPlayWhenReady(false);
            player.stop();
        }
    }

    /**
     * Hides a slot's player view; its picture shows again.
     */
    public void resetPhoto(View playerView) {
        if (playerView == null) {
            return;
        }
        playerView.setVisibility(View.INVISIBLE);
        if (playerView instanceof PlayerView && ((PlayerView) playerView).getPlayer() != null) {
            ((PlayerView) playerView).getPlayer().setPlayWhenReady(false);
        }
    }

    /**
     * True when the slot's player view has a player that is playing a clip.
     */
    public boolean isPhotoReady(View playerView) {
        if (!(playerView instanceof PlayerView)) {
            return false;
        }
        PlayerView view = (PlayerView) playerView;
        return view.getPlayer() instanceof SimpleExoPlayer
                && ((SimpleExoPlayer) view.getPlayer()).getPlayWhenReady();
    }

    public boolean isMediaReady(View playerView) {
        return isPhotoReady(playerView);
    }

    public void pauseMedia(View playerView) {
        if (playerView instanceof PlayerView && ((PlayerView) playerView).getPlayer() != null) {
            ((PlayerView) playerView).getPlayer().setPlayWhenReady(false);
        }
    }

    public void resumeMedia(View playerView) {
        if (playerView instanceof PlayerView && ((PlayerView) playerView).getPlayer() != null
                && playerView.getVisibility() == View.VISIBLE) {
            ((PlayerView) playerView).getPlayer().setPlayWhenReady(true);
        }
    }

    private void setSlot(int slot, View playerView, SimpleExoPlayer player) {
        if (slot == 0) {
            firstPhoto = mediaView1 = playerView;
            player1 = player;
        } else if (slot == 1) {
            secondPhoto = mediaView2 = playerView;
            player2 = player;
        } else {
            thirdPhoto = mediaView3 = playerView;
            player3 = player;
        }
    }

    private static boolean isClip(String url) {
        String path = Uri.parse(url).getPath();
        return path != null && path.toLowerCase().endsWith(".mp4");
    }
}
