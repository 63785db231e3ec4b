package net.ib.mn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.exodus.myloveidol.R;
import com.idol.app.IdolApplication;

import net.ib.mn.fragment.FavoritIdolFragment;
import net.ib.mn.fragment.HallOfFameFragment;
import net.ib.mn.fragment.MyInfoFragment;
import net.ib.mn.fragment.ScheduleFragment;
import net.ib.mn.fragment.SoloRankingFragment;

/**
 * The main screen: tabs for the ranking, the favourite idols, the schedule of the favourite idol,
 * the hall of fame and my info; its menu opens the friends, the free board and the guide.
 */
public class MainActivity extends BaseActivity {

    private static final int MENU_FRIENDS = 1;
    private static final int MENU_FREEBOARD = 2;
    private static final int MENU_GUIDE = 3;

    private static final int[] TAB_TITLES = {
            R.string.main_tab_ranking,
            R.string.main_tab_favorite,
            R.string.main_tab_schedule,
            R.string.main_tab_hall_of_fame,
            R.string.main_tab_myinfo,
    };

    private ViewPager pager;

    /**
     * push: opened from a notification.
     */
    public static Intent createIntent(Context context, boolean push) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("push", push);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        IdolApplication.getInstance(this).setMainActivity(this);

        pager = (ViewPager) findViewById(R.id.main_pager);
        TabLayout tabs = (TabLayout) findViewById(R.id.main_tabs);
        pager.setOffscreenPageLimit(1);
        pager.setAdapter(new TabAdapter(getSupportFragmentManager()));
        tabs.setupWithViewPager(pager);
    }

    @Override
    protected void onDestroy() {
        IdolApplication app = IdolApplication.getInstance(this);
        if (app.getMainActivity() == this) {
            app.setMainActivity(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_FRIENDS, Menu.NONE, R.string.main_menu_friends);
        menu.add(Menu.NONE, MENU_FREEBOARD, Menu.NONE, R.string.main_menu_freeboard);
        menu.add(Menu.NONE, MENU_GUIDE, Menu.NONE, R.string.main_menu_guide);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_FRIENDS:
                startActivity(new Intent(this, FriendsActivity.class));
                return true;
            case MENU_FREEBOARD:
                startActivity(new Intent(this, FreeboardActivity.class));
                return true;
            case MENU_GUIDE:
                startActivity(new Intent(this, GuideActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private class TabAdapter extends FragmentPagerAdapter {

        TabAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new SoloRankingFragment();
                case 1:
                    return new FavoritIdolFragment();
                case 2:
                    return new ScheduleFragment();
                case 3:
                    return new HallOfFameFragment();
                default:
                    return new MyInfoFragment();
            }
        }

        @Override
        public int getCount() {
            return TAB_TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(TAB_TITLES[position]);
        }
    }
}
