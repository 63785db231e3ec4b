/*
 * Shows the inquiry section as three swipeable tabs, built by pairing a ViewPager with a
 * TabLayout. The tabs hold the FAQ, inquiry and my-inquiry-list fragments. The inner PagerAdapter
 * creates all three fragments up front and maps positions 0, 1 and 2 both to them and to their
 * titles. setupWithViewPager then builds the tabs from those titles, and onCreate styles the strip
 * and its indicator.
 */
package net.ib.mn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.exodus.myloveidol.R;

import java.util.ArrayList;
import java.util.List;

import net.ib.mn.fragment.FAQFragment;
import net.ib.mn.fragment.InquiryFragment;
import net.ib.mn.fragment.MyInquiryFragment;
import net.ib.mn.utils.Util;

public class InquiryActivity extends BaseActivity {

    private ViewPager viewPager;
    private TabLayout tabLayout;

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, InquiryActivity.class);
        return intent;
    }

    /**
     * getCount is fixed at 3 and has to match both the fragments list and the title switch; any
     * other position gets an empty title.
     */
    private class PagerAdapter extends FragmentPagerAdapter {
        List<Fragment> fragments;
        public PagerAdapter(FragmentManager fm) {
            super(fm);
            fragments = new ArrayList<>();
            fragments.add(FAQFragment.newInstance());
            fragments.add(InquiryFragment.newInstance());
            fragments.add(MyInquiryFragment.newInstance());
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance built in the constructor rather than creating a new one on each
            // call.
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch(position) {
                case 0:
                    return InquiryActivity.this.getString(R.string.title_faq);
                case 1:
                    return InquiryActivity.this.getString(R.string.title_inquiry);
                case 2:
                    return InquiryActivity.this.getString(R.string.title_myinquirylist);
            }
            return "";
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_inquiry);

        viewPager = (ViewPager) findViewById(R.id.pager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);

        getSupportActionBar().setTitle(R.string.title_inquiry);

        viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));

        // Tab Layout
        tabLayout.setBackgroundResource(R.drawable.ab_stacked_solid_annie);
        // setupWithViewPager reads getPageTitle for each tab, so the adapter has to be set on the
        // pager first.
        tabLayout.setupWithViewPager(viewPager);

        // Indicator
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.accent));
        tabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.tab_off), ContextCompat.getColor(this, R.color.tab_on));
        // Converts 6 dp to pixels for the indicator height, so it looks the same on every screen
        // density.
        tabLayout.setSelectedTabIndicatorHeight((int) Util.convertDpToPixel(this, 6.0f));

    }
}
