/*
 * Builds the voting and level guide by inflating one two-column row per pair of levels into
 * level_container. Each column shows the level icon from Util.getLevelResId and the experience
 * threshold from Const.expThresholds, formatted for the device locale. It also shows a benefit
 * text built from Const.pointSteps at the same index. Indexes run up to expThresholds.length - 1,
 * so pointSteps must be at least that long.
 */
package net.ib.mn.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.exodus.myloveidol.R;

import java.text.NumberFormat;
import java.util.Locale;

import net.ib.mn.utils.Const;
import net.ib.mn.utils.Util;

/**
 * 투표 및 레벨 안내 페이지
 */
public class VotingGuideActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_voting_guide);

        ActionBar actionbar = getSupportActionBar();
        actionbar.setTitle(R.string.title_voting_guide);
        actionbar.setHomeButtonEnabled(true);
        actionbar.setDisplayShowHomeEnabled(false);

        ViewGroup levelContainer = (ViewGroup) findViewById(R.id.level_container);
        // Rows needed for two columns, rounded up. With 9 thresholds this gives 5 rows, and row i
        // pairs level i with level i + 5.
        int size = (Const.expThresholds.length + 1) / 2;
        for (int i = 0; i < size ; i++) {
            LinearLayout view = (LinearLayout) View.inflate(VotingGuideActivity.this, R.layout.view_level_guide, null);
            ImageView iv1 = (ImageView) view.findViewById(R.id.icon_level1);
            TextView levelRequirementText1 = (TextView) view.findViewById(R.id.text_level_requirement1);
            TextView levelBenefitText1 = (TextView) view.findViewById(R.id.text_level_benefit1);

            int level = Util.getLevelResId(this, i);
            iv1.setImageResource(level);

            String msgfinal = getResources().getString(R.string.level_requirement_format);
            // Turns a positional integer specifier such as %1$d into %1$s. The argument passed is
            // the already locale-formatted String, which %d would reject.
            msgfinal = msgfinal.replace("$d", "$s");
            NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
            int heart = Const.expThresholds[i];
            levelRequirementText1.setText(String.format(msgfinal, numberFormat.format(heart)));

            msgfinal = getResources().getString(R.string.level_benefit_format);
            // The benefit argument is the literal "100+" joined with the step value, so a step of
            // 5 gives "100+5".
            levelBenefitText1.setText(String.format(msgfinal, "100+" + Const.pointSteps[i]));

            ImageView iv2 = (ImageView) view.findViewById(R.id.icon_level2);
            TextView levelRequirementText2 = (TextView) view.findViewById(R.id.text_level_requirement2);
            TextView levelBenefitText2 = (TextView) view.findViewById(R.id.text_level_benefit2);

            // The right column is filled only when the second index exists. With 9 thresholds, the
            // last row (i = 4) would reach index 9, so it is blanked.
            if (i + size < Const.expThresholds.length) {
                level = Util.getLevelResId(this, i + size);
                iv2.setImageResource(level);

                msgfinal = getResources().getString(R.string.level_requirement_format);
                msgfinal = msgfinal.replace("$d", "$s");
                numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
                heart = Const.expThresholds[i + size];
                levelRequirementText2.setText(String.format(msgfinal, numberFormat.format(heart)));

                msgfinal = getResources().getString(R.string.level_benefit_format);
                levelBenefitText2.setText(String.format(msgfinal, "100+" + Const.pointSteps[i + size]));
            } else {
                // Clears the icon and both texts so the right column shows nothing.
                iv2.setImageDrawable(null);
                levelRequirementText2.setText("");
                levelBenefitText2.setText("");
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // A negative one-dp top margin pulls each row up over the one before it by one dp.
            params.setMargins(0, (int) Util.convertDpToPixel(this, -1.0f), 0, 0);
            view.setLayoutParams(params);

            levelContainer.addView(view);
        }
    }
}
