/*
 * Hosts GaonRankingFragment in a plain container screen with an up button and a fixed title.
 */
package net.ib.mn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.exodus.myloveidol.R;

import net.ib.mn.fragment.GaonRankingFragment;

/**
 * The 2016 Gaon stats screen, opened from the stats menu. Its content is GaonRankingFragment.
 */
public class GaonActivity extends BaseActivity {

	public static Intent createIntent(Context context) {
		return new Intent(context, GaonActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screens_fragment);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.screens_title_gaon);
		}

		// This runs only on a fresh start. After recreation the fragment manager restores the
		// "gaon" fragment itself, and replacing it again would throw that restored copy away.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.screens_fragment_container, new GaonRankingFragment(), "gaon")
					.commit();
		}
	}
}
