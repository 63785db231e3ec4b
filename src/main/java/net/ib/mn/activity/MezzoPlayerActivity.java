package net.ib.mn.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.exodus.myloveidol.R;

import net.ib.mn.utils.VideoAdManager;

/**
 * Plays a rewarded video ad and reports how it ended to the caller's onActivityResult:
 * 400 = the rewarded ad was watched to its reward; RESULT_CANCELED with "result_code" 200 = no ad
 * could be loaded or shown, 300 = the viewer left before the reward. The caller claims the reward
 * only for a watched ad.
 */
public class MezzoPlayerActivity extends BaseActivity implements VideoAdManager.OnAdManagerListener {
	/** Result code for an ad watched through VideoAdManager (the caller's "admob" branch). */
	private static final int RESULT_REWARDED = 400;
	private static final int CODE_FAILED = 200;
	private static final int CODE_CANCELLED = 300;

	private VideoAdManager adManager;
	private View loadingView;
	private boolean finished;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screens_mezzo_player);
		loadingView = findViewById(R.id.screens_loading);

		adManager = VideoAdManager.getInstance(this, this);
		adManager.loadVideoAd();
	}

	@Override
	protected void onResume() {
		super.onResume();
		adManager.resumeVideoAd();
	}

	@Override
	protected void onPause() {
		adManager.pauseVideoAd();
		super.onPause();
	}

	@Override
	public void onLoadStarted() {
		loadingView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAdReady() {
		loadingView.setVisibility(View.GONE);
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
