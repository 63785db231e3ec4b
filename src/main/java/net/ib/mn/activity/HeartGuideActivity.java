/*
 * Shows a screen with the heart-earning title whose body is the earnWayPhrase field of the
 * ConfigModel singleton.
 */
package net.ib.mn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.exodus.myloveidol.R;

import net.ib.mn.model.ConfigModel;

public class HeartGuideActivity extends BaseActivity {
    private TextView descView;


    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, HeartGuideActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heart_guide);
        setTitle(R.string.title_heart_earn);
        descView = (TextView) findViewById(R.id.desc_heart_detail);
        // The phrase is read once here, so the screen shows later config changes only after it is
        // recreated.
        descView.setText(ConfigModel.getInstance(this).earnWayPhrase);
    }
}
