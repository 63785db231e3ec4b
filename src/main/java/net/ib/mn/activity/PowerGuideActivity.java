/*
 * Sets five score-range labels on the power guide screen by putting fixed range strings into the
 * score_format resource.
 */
package net.ib.mn.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.exodus.myloveidol.R;

public class PowerGuideActivity extends BaseActivity {
	private TextView powerScore1;
	private TextView powerScore2;
	private TextView powerScore3;
	private TextView powerScore4;
	private TextView powerScore5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_power_guide);

		getSupportActionBar().setTitle(R.string.power_guide_title);

		powerScore1 = (TextView) findViewById(R.id.power_score1);
		powerScore2 = (TextView) findViewById(R.id.power_score2);
		powerScore3 = (TextView) findViewById(R.id.power_score3);
		powerScore4 = (TextView) findViewById(R.id.power_score4);
		powerScore5 = (TextView) findViewById(R.id.power_score5);

		// The ranges are contiguous and inclusive: 1~25, 26~45, 46~65, 66~85, and 86 upward.
		powerScore1.setText(String.format(getString(R.string.score_format), "1~25"));
		powerScore2.setText(String.format(getString(R.string.score_format), "26~45"));
		powerScore3.setText(String.format(getString(R.string.score_format), "46~65"));
		powerScore4.setText(String.format(getString(R.string.score_format), "66~85"));
		// Only "86" is substituted here, and "~" is appended after formatting, so the tilde
		// follows any text the format places after the number.
		powerScore5.setText(String.format(getString(R.string.score_format), "86") + "~");
	}
}
