/*
 * Builds a five-tab pager of fragments. While it lives, the activity registers itself with
 * IdolApplication, and PushStartActivity reads that registration to decide whether a main screen
 * must be started. The options menu is built in code with four fixed ids, which
 * onOptionsItemSelected switches on. The talk item first fetches the channel list from the server,
 * and only in the success callback shows a picker dialog whose choice opens TalkChatRoomActivity.
 */
package net.ib.mn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;
import com.idol.app.IdolApplication;

import net.ib.mn.addon.IdolGson;
import net.ib.mn.fragment.FavoritIdolFragment;
import net.ib.mn.fragment.HallOfFameFragment;
import net.ib.mn.fragment.MyInfoFragment;
import net.ib.mn.fragment.ScheduleFragment;
import net.ib.mn.fragment.SoloRankingFragment;
import net.ib.mn.model.IdolModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.talk.TalkChannelModel;
import net.ib.mn.talk.TalkChatRoomActivity;
import net.ib.mn.utils.Util;

import org.json.JSONObject;

/**
 * The main screen: tabs for the ranking, the favourite idols, the schedule of the favourite idol,
 * the hall of fame and my info; its menu opens the friends, the free board, the guide and the talk
 * channels (a list of them, each opening its chat room).
 */
public class MainActivity extends BaseActivity {

    /**
     * These ids are given to the items added in onCreateOptionsMenu, and onOptionsItemSelected
     * matches on them. Any other id falls through to the superclass.
     */
    private static final int MENU_FRIENDS = 1;
    private static final int MENU_FREEBOARD = 2;
    private static final int MENU_GUIDE = 3;
    private static final int MENU_TALK = 4;

    /**
     * Tab titles in pager order. The array's length is the tab count, so it must stay in step with
     * TabAdapter.getItem, which maps every position from 4 up to MyInfoFragment.
     */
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
        // With CLEAR_TOP and SINGLE_TOP, a MainActivity already in the task is kept: the screens
        // above it are closed and it receives this intent, instead of a second instance being
        // created.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // PushStartActivity reads this registration to learn whether a main screen already exists.
        IdolApplication.getInstance(this).setMainActivity(this);

        pager = (ViewPager) findViewById(R.id.main_pager);
        TabLayout tabs = (TabLayout) findViewById(R.id.main_tabs);
        // Keeps one page on each side of the visible one ready. The views of farther pages are
        // torn down and rebuilt when they are reached.
        pager.setOffscreenPageLimit(1);
        pager.setAdapter(new TabAdapter(getSupportFragmentManager()));
        // This must come after setAdapter, because the tab labels are taken from the adapter's
        // getPageTitle.
        tabs.setupWithViewPager(pager);
    }

    @Override
    protected void onDestroy() {
        IdolApplication app = IdolApplication.getInstance(this);
        // The registration is cleared only if it still points to this instance. A newer
        // MainActivity may already have registered in its onCreate before this onDestroy runs.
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
        menu.add(Menu.NONE, MENU_TALK, Menu.NONE, R.string.tvtalk);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_FRIENDS:
                startActivity(new Intent(this, FriendsActivity.class));
                return true;
            case MENU_FREEBOARD:
                // On the free board (idol 99990, KinActivity's second board), not on the Q&A board it starts with.
                startActivity(KinActivity.createIntent(this).setClass(this, FreeboardActivity.class).putExtra("idol",
                        IdolGson.getInstance().fromJson("{\"resource_uri\": \"/api/v1/idols/99990/\"}", IdolModel.class)));
                return true;
            case MENU_GUIDE:
                startActivity(new Intent(this, GuideActivity.class));
                return true;
            case MENU_TALK:
                openTalkChannels();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /** Lists the talk channels and opens the one picked in its chat room. */
    private void openTalkChannels() {
        ApiResources.getTalkChannels(this, new RobustListener(this) {
            @Override
            public void onSuccess(JSONObject response) {
                // Channels keep the server's order. titles[i] is built from channels[i], so the
                // dialog's row index maps straight back to a channel.
                final TalkChannelModel[] channels = IdolGson.getInstance(false)
                        .fromJson(response.optJSONArray("objects").toString(), TalkChannelModel[].class);
                String[] titles = new String[channels.length];
                for (int i = 0; i < channels.length; i++) {
                    // A system language starting with "ko" shows the Korean title; any other
                    // language shows the English one.
                    titles[i] = Util.getSystemLanguage(MainActivity.this).startsWith("ko")
                            ? channels[i].getTitle() : channels[i].getTitleEn();
                }
                // which is the index of the tapped row in titles, and so in channels; that channel
                // object is passed to the chat room.
                new AlertDialog.Builder(MainActivity.this).setTitle(R.string.tvtalk).setItems(titles, (dialog, which) ->
                        startActivity(new Intent(MainActivity.this, TalkChatRoomActivity.class)
                                .putExtra("channel", channels[which]))).show();
            }
        }, new RobustErrorListener(this) {
            @Override
            public void onErrorResponse(VolleyError error, String errMsg) {
                // The message text comes from RobustErrorListener; no dialog is shown on failure.
                Toast.makeText(MainActivity.this, errMsg, Toast.LENGTH_SHORT).show();
            }
        });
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
            // Position indexes TAB_TITLES directly, so it must stay below getCount.
            return getString(TAB_TITLES[position]);
        }
    }
}
