/*
 * Shows the first-place statistics screen by titling the action bar and placing a
 * Top1CountFragment as the whole content view; callers start it with the intent built by
 * createIntent.
 */
package net.ib.mn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;

import com.exodus.myloveidol.R;

import net.ib.mn.fragment.Top1CountFragment;

public class Top1CountActivity extends BaseActivity {
    private Top1CountFragment top1CountFragment;

    public static Intent createIntent(Context context) {
        return new Intent(context, Top1CountActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.stats_1st_place);

        top1CountFragment = new Top1CountFragment();

        FragmentManager fragmentManager = getSupportFragmentManager();

        // On recreation the fragment manager restores the fragment added earlier, so adding it
        // again here would stack a second copy.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(android.R.id.content, top1CountFragment)
                    .commit();
        }
    }
}
