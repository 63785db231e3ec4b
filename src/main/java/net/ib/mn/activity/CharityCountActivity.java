/*
 * Screen that shows CharityCountFragment full-size under the stats_donation title.
 */
package net.ib.mn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;

import com.exodus.myloveidol.R;

import net.ib.mn.fragment.CharityCountFragment;

public class CharityCountActivity extends BaseActivity {

    private CharityCountFragment countFragment;

    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, CharityCountActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.stats_donation);

        countFragment = new CharityCountFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the one added earlier, and adding another would stack a second copy.
        if (savedInstanceState == null) {
            fragmentManager
                    .beginTransaction()
                    .add(android.R.id.content, countFragment)
                    .commit();
        }
    }
}
