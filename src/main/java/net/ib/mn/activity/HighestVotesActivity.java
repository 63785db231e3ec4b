/*
 * Hosts HighestVotesFragment directly in the activity's content view under the highest-votes
 * title.
 */
package net.ib.mn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.exodus.myloveidol.R;

import net.ib.mn.fragment.HighestVotesFragment;

public class HighestVotesActivity extends BaseActivity {


    public static Intent newIntent(Context context) {
        return new Intent(context, HighestVotesActivity.class);
    }

    private HighestVotesFragment votesFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.stats_highest_votes);
        votesFragment = new HighestVotesFragment();

        FragmentManager fm = getSupportFragmentManager();

        // Adds the fragment only on first creation. After recreation the fragment manager restores
        // the earlier one, so the instance created above stays unattached and no second copy is
        // stacked.
        if (savedInstanceState == null) {
            fm.beginTransaction()
                    .add(android.R.id.content, votesFragment)
                    .commit();
        }
    }


}
