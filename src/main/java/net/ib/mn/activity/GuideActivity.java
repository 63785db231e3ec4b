/*
 * Displays the start guide screen, setting only its layout on top of BaseActivity.
 */
package net.ib.mn.activity;

import android.os.Bundle;

import com.exodus.myloveidol.R;

public class GuideActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_guide);
    }
}
