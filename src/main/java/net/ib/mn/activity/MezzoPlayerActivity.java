package net.ib.mn.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dorretec.android.listener.ManVideoPlayerListener;
import com.dorretec.android.view.ManVideoPlayer;
import com.exodus.myloveidol.R;

import net.ib.mn.utils.VideoAdManager;

/**
 * Plays a video ad and reports how it ended to the caller's onActivityResult: first the bundled
 * ad SDK's player (ManVideoPlayer); when it has no ad, a rewarded ad through VideoAdManager.
 * RESULT_OK = the SDK's ad was watched to its end; 400 = the rewarded ad was watched to its reward;
 * RESULT_CANCELED with "result_code" 200 = no ad could be loaded or shown, 300 = the viewer left
 * before the reward (or skipped the SDK's ad). The caller claims the reward
 * only for a watched ad.
 */
public class MezzoPlayerActivity extends BaseActivity implements VideoAdManager.OnAdManagerListener {
	/** Result code for an ad watched through VideoAdManager (the caller's "admob" branch). */
	private static final int RESULT_REWARDED = 400;
	private static final int CODE_FAILED = 200;
	private static final int CODE_CANCELLED = 300;

	private VideoAdManager adManager;
	private ManVideoPlayer player;
	private View loadingView;
	private boolean finished;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screens_mezzo_player);
		loadingView = findViewById(R.id.screens_loading);

		player = findViewById(R.id.screens_player);
		player.setManVideoPlayerListener(new ManVideoPlayerListener() {
			@Override
			public void onEvent(ManVideoPlayer player, int event) {
				if (event == 1) {
					finishWith(RESULT_OK, null);
				} else if (event == 2) {
					finishWith(RESULT_CANCELED, CODE_CANCELLED);
				} else if (event < 0) {
					loadRewardedAd();
				}
			}

			@Override
			public void onVideoDuration(ManVideoPlayer player, int duration) {
			}
		});
		player.setManVideoPlayerErrorListener((mediaPlayer, what, extra) -> loadRewardedAd());
		player.playAd();
	}

	/** Once, when the SDK's player has no ad. */
	private void loadRewardedAd() {
		if (adManager == null && !finished) {
			adManager = VideoAdManager.getInstance(this, this);
			adManager.loadVideoAd();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adManager != null) {
			adManager.resumeVideoAd();
		}
	}

	@Override
	protected void onPause() {
		if (adManager != null) {
			adManager.pauseVideoAd();
		}
		super.onPause();
	}

	@Override
	public void onLoadStarted() {
		loadingView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAdReady() {
		loadingView.setVisibility(View.GONE);
		if (finished) {
			return;
		}
		adManager.showVideoAd();
	}

	@Override
	public void onRewarded2() {
		finishWith(RESULT_REWARDED, null);
	}

	@Override
	public void onAdFailed() {
		finishWith(RESULT_CANCELED, CODE_FAILED);
	}

	@Override
	public void onBackPressed() {
		finishWith(RESULT_CANCELED, CODE_CANCELLED);
	}

	private void finishWith(int resultCode, Integer detailCode) {
		if (finished) {
			return;
		}
		finished = true;
		Intent data = new Intent();
		if (detailCode != null) {
			data.putExtra("result_code", detailCode.intValue());
		}
		setResult(resultCode, data);
		finish();
	}
}
