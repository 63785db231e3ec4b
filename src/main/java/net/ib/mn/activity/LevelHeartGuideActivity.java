/*
 * Shows the static level and heart guide layout under its title, with the action bar home button
 * enabled but the home icon hidden.
 */
package net.ib.mn.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.exodus.myloveidol.R;

public class LevelHeartGuideActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_level_heart_guide);

		ActionBar ab = getSupportActionBar();
		ab.setTitle(R.string.title_level_heart);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayShowHomeEnabled(false);
	}
}
