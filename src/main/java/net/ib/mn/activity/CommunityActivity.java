/*
 * Shows one idol's community screen: a paged list of articles under a profile header, plus
 * idol-talk and schedule tabs that are fragments in sibling containers. onCreate calls initViews,
 * which reads the intent, builds the adapters, headers, fragments and a native ad loader;
 * refreshArticles then fetches the first page. loadArticles turns each response into ArticleModel
 * rows in articleAdapter, which HeaderFooterListAdapter wraps with the profile and sort headers.
 * Scroll callbacks pin the tab button group under the action bar, play inline video only in fully
 * visible rows, swap in full-size images once scrolling settles, and request the next page through
 * nextPageUrl. Child activities and dialog fragments report back through numeric request codes
 * that patch single rows or reload the list; currentTab, headerY and the ad fields are static and
 * so are shared by every instance.
 */
package net.ib.mn.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.app.core.AppState;
import com.exodus.myloveidol.R;
import com.facebook.ads.s;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.adapter.ArticleAdapter;
import net.ib.mn.addon.HeaderFooterListAdapter;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.dialog.ArticleRemoveDialogFragment;
import net.ib.mn.dialog.BaseDialogFragment;
import net.ib.mn.dialog.ProfileDialogFragment;
import net.ib.mn.dialog.ReportDialogFragment;
import net.ib.mn.dialog.VoteDialogFragment;
import net.ib.mn.fragment.CommunityHeaderFragment;
import net.ib.mn.fragment.IdolTalkFragment;
import net.ib.mn.fragment.ScheduleFragment;
import net.ib.mn.model.ArticleModel;
import net.ib.mn.model.ConfigModel;
import net.ib.mn.model.FavoriteModel;
import net.ib.mn.model.IdolModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.schedule.IdolSchedule;
import net.ib.mn.utils.ApiCacheManager;
import net.ib.mn.utils.Const;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance acts as the click, scroll, long-click, article-action, link and dialog-result
 * listener, so the adapter, list view and dialog fragments all call back into this same object.
 */
public class CommunityActivity extends BaseActivity implements View.OnClickListener,
        AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener,
        ArticleAdapter.OnArticleClickListener,
        ArticleAdapter.OnArticleLinkClickListener, BaseDialogFragment.DialogResultHandler {
    private static final String TAG = "CommunityActivity";
    protected Button writeButton;
    protected Button lensButton;
    protected CheckBox orderTimeCheck;
    protected CheckBox orderHeartCheck;
    protected IdolModel idol;
    /**
     * Filled by applyFavorites with the id of the favorites entry whose idol name matches this
     * idol; it stays 0 when no entry matches.
     */
    protected int favoriteId; // 즐겨찾기 id
    protected ArticleAdapter articleAdapter;
    protected HeaderFooterListAdapter listAdapter; // List Adapter
    protected View headerView;
    protected View profileHeaderView;
    protected String keyword;
    /**
     * URL of the next page from the last response's meta.next. Null means there are no more pages,
     * and onScroll then never starts a load-more.
     */
    protected String nextPageUrl;
    /**
     * Empty placeholder row appended after the last article while another page exists; a non-reset
     * load removes this exact instance before appending the new page.
     */
    protected ArticleModel footerModel;
    /**
     * Millisecond timestamp taken once in initViews and stamped on every article this screen
     * loads.
     */
    protected String enterTime;
    protected Menu optionsMenu;
    /**
     * Either "-heart" or "-created_at"; it is sent to the articles API and read by
     * articleComparator. The default matches orderHeartCheck being checked in initViews.
     */
    protected String sortOrder = "-heart";
    protected View emptyView;
    /**
     * Tab button bar whose Y position headerLayoutTask, onScroll, syncHeaderPosition and onResume
     * move so it sits under the profile header or under the action bar.
     */
    public View buttonGroup;
    // 탭 3개에 대한 View 와 Button
    private ImageButton communityTab;
    private ImageButton idolTalkTab;
    private ImageButton scheduleTab;
    private ImageButton selectedTab;
    private View communityContainer;
    private View idolTalkContainer;
    private View scheduleContainer;
    /**
     * Records whether onScroll last showed the action bar, so onResume and a switch back to the
     * community tab can restore it.
     */
    private boolean actionBarVisible;
    /**
     * When true, headerLayoutTask clicks the schedule tab after each article response.
     */
    private boolean fromPush;
    /**
     * Tab to preselect after loading: "idoltalk" or "schedule"; anything else, including the
     * "community" default, leaves the community tab selected.
     */
    private String category;
    private int itemLayoutRes;
    private Dialog surpriseDialog;
    protected ListView listView;
    /**
     * Thumbnail and player view of the last row playVideoAt found fully visible;
     * videoReadyReceiver swaps them, and onScroll clears both before re-scanning.
     */
    private View playingPhotoView;
    private View playerView;
    /**
     * Static, so a newer instance can overwrite it; onDestroy clears it only if it still holds
     * this instance's ownAdLoader.
     */
    public static AdLoader nativeAdLoader;
    public static s facebookAd;
    /**
     * Latest native ad from the loader; an earlier, different ad is destroyed when a new one
     * arrives so only one is held.
     */
    public static UnifiedNativeAd unifiedAd;
    private AdLoader ownAdLoader;
    /**
     * Y of the button group when the list is scrolled to the top: profile header height minus
     * 48dp, set in headerLayoutTask and read in onScroll.
     */
    public static int headerY;
    /**
     * 0 for community, 1 for idol talk, 2 for schedule. Tab handlers compare against it so a click
     * on the already-selected tab does nothing.
     */
    public static int currentTab;
    /**
     * Offset seen by the previous OnScrollChangeListener call; an unchanged offset is taken to
     * mean the list has stopped.
     */
    private int lastScrollOffset = 0;
    private int listTopOffset = 0;
    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;
    CommunityHeaderFragment headerFragment;
    IdolTalkFragment idolTalkFragment;
    ScheduleFragment scheduleFragment;

    /**
     * 액티비티 호출용 <br>
     *
     * @param context Context
     * @param idol    IdolModel <br>
     * @return 엑티비티 Intent
     **/
    public static Intent createIntent(Context context, IdolModel idol) {
        // Every factory puts the idol and the community_item layout; initViews reads "res_id" into
        // itemLayoutRes and falls back to the same layout.
        Intent intent = new Intent(context, CommunityActivity.class);
        intent.putExtra("idol", idol);
        intent.putExtra("res_id", R.layout.community_item);
        return intent;
    }


    /**
     * push로 인한 엑티비티 호출용 <br>
     *
     * @param context Context
     * @param idol    IdolModel
     * @param fromPush Boolean
     * @return 엑티비티 Intent
     */
    public static Intent createPushIntent(Context context, IdolModel idol, boolean fromPush) {
        Intent intent = new Intent(context, CommunityActivity.class);
        // "push" is read into fromPush, which makes headerLayoutTask open the schedule tab once
        // articles load.
        intent.putExtra("push", fromPush);
        intent.putExtra("idol", idol);
        intent.putExtra("res_id", R.layout.community_item);
        return intent;
    }

    /**
     * 탭 Category 구별을 위해 추가 <br>
     *
     * @param context Context
     * @param idol    IdolModel
     * @return 엑티비티 Intent
     */
    public static Intent createCategoryIntent(Context context, IdolModel idol, String category) {
        Intent intent = new Intent(context, CommunityActivity.class);
        intent.putExtra("idol", idol);
        // A null category becomes "community" in initViews; "idoltalk" or "schedule" selects that
        // tab after the first load.
        intent.putExtra("category", category);
        intent.putExtra("res_id", R.layout.community_item);
        return intent;
    }


    /**
     * Returns the idol this screen shows and changes no state.
     */
    public IdolModel unregisterCurrentActivity() {
        return idol;
    }

    public int getFavoriteId() {
        return favoriteId;

    }

    public void setFavoriteId(int favoriteId) {
        this.favoriteId = favoriteId;
    }


    @Override protected void onDestroy()
    {
        super.onDestroy();
        // The loader is static and may already belong to a newer instance; only this instance's
        // own loader is cleared.
        if (nativeAdLoader == ownAdLoader) {
            nativeAdLoader = null;
        }
        ownAdLoader = null;
        // Any exception from one release skips the remaining releases and is only printed, so
        // teardown continues.
        try {
            firstVideoPlayer.release();
            secondVideoPlayer.release();
            thirdVideoPlayer.release();
        }catch(Exception e)
        {
            e.printStackTrace();
        }

        // Outside the try block, so the adapter's shared player is released even if a release
        // above threw.
        articleAdapter.releasePlayer();

        // 일정 내 el 리스트 삭제
        IdolSchedule.getInstance();
        IdolSchedule.clearSchedules();
    }


    @Override protected void onStop()
    {
        shouldCloseOnStop = false;
        super.onStop();
    }



    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community);

        initViews(savedInstanceState);

        // 모든 아티클 불러오기
        refreshArticles();

        // Ids 99999 and 99990 have no profile header, favorite or most state, so favorites are
        // fetched only for other idols.
        if (idol.getId() != 99999 && idol.getId() != 99990) {
            loadFavorites();
        }
    }



    /**
     * Must run before any list, tab or fragment use: it sets idol, the adapters and the header
     * views that the rest of the class reads.
     */
    protected void initViews(Bundle savedInstanceState)
    {
        listView = (ListView) findViewById(android.R.id.list);
        writeButton = (Button) findViewById(R.id.btn_write);
        lensButton = (Button) findViewById(R.id.btn_lens);

        // Captured once per screen creation; loadArticles copies it onto every article, later
        // pages included.
        enterTime = String.valueOf(System.currentTimeMillis());

        // Set variables
        idol = (IdolModel) getIntent().getSerializableExtra("idol");
        // Intents built outside the factories may omit these extras; the defaults here keep the
        // list working.
        itemLayoutRes = getIntent().getIntExtra("res_id", R.layout.community_item);
        fromPush = getIntent().getBooleanExtra("push", false);
        category = getIntent().getStringExtra("category");
        if (category == null) {
            category = "community";
        }

        // Actionbar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        // The tabbed layout starts with the action bar hidden; onScroll sets this flag when it
        // shows the bar again.
        actionBarVisible = false;

        // 아이돌톡 탭 숨김 여부
        IdolAccount account = IdolAccount.getAccount(this);
        // && binds tighter than ||. The tab is hidden for a logged-in user whose heart count is
        // not 10 and whose most idol has a different id and group, or for a logged-in user with no
        // most idol. Example: most idol id 5, group 2 and this idol id 7, group 2 share a group,
        // so the tab stays. With no account it also stays.
        boolean hideIdolTalk = account != null && account.getHeart() != 10
                && account.getMost() != null && idol.getId() != account.getMost().getId()
                        && idol.getGroup_id() != account.getMost().getGroup_id()
                || account != null && account.getMost() == null;

        // The two special ids keep a visible, opaque action bar and never set up tabs, so the tab
        // fields and currentTab stay untouched for them.
        if(idol.getId() == 99999 || idol.getId() == 99990)
        {
            ColorDrawable actionBarColor = new ColorDrawable(getResources().getColor(R.color.primary));
            actionBarColor.setAlpha(255);
            getSupportActionBar().setBackgroundDrawable(actionBarColor);
        }
        else
        {
            // The regular layout starts without the action bar; onScroll shows it again once the
            // profile header scrolls under it.
            getSupportActionBar().hide();
            if (idol != null) {
                setTitleView(idol, null);


                communityTab = (ImageButton) findViewById(R.id.tabbtn_community);
                idolTalkTab = (ImageButton) findViewById(R.id.tabbtn_idoltalk);
                scheduleTab = (ImageButton) findViewById(R.id.tabbtn_schedule);
                communityContainer = (View) findViewById(R.id.community);
                idolTalkContainer = (View) findViewById(R.id.idoltalk);
                scheduleContainer = (View) findViewById(R.id.schedule);

                // 커뮤니티 탭 셀렉트
                currentTab = 0;
                selectedTab = communityTab;
                selectedTab.setSelected(true);

                // 탭 버튼 리스너
                communityTab.setOnClickListener(this);
                idolTalkTab.setOnClickListener(this);
                scheduleTab.setOnClickListener(this);

                if (hideIdolTalk) {
                    idolTalkTab.setVisibility(View.GONE);
                }
            }
        }


        ImageLoader imageLoader = AppState.getInstance(this).getImageLoader();

        // Initialize Adapter
        articleAdapter = new ArticleAdapter(this, imageLoader, itemLayoutRes, this, this);
        listAdapter = new HeaderFooterListAdapter(listView, articleAdapter);

        // Header View (Community List)
        headerView = LayoutInflater.from(this).inflate(R.layout.community_header, null);
        orderTimeCheck = (CheckBox) headerView.findViewById(R.id.radio_order_time);
        orderHeartCheck = (CheckBox) headerView.findViewById(R.id.radio_order_heart);
        // The two buttons take the clicks; onClick toggles the checkboxes by hand so exactly one
        // order stays checked.
        headerView.findViewById(R.id.btn_order_heart).setOnClickListener(this);
        headerView.findViewById(R.id.btn_order_time).setOnClickListener(this);
        
        // Set empty view
        emptyView = findViewById(R.id.empty);

        // 화력일 곱하기
        View burningDayWrapper = (View) headerView.findViewById(R.id.burning_day_wrapper);
        String burningDay = idol.getBurningDay();
        TextView burningDayText = (TextView) headerView.findViewById(R.id.text_burning_day);
        
        // With no burning day the wrapper is hidden; otherwise it is shown with the date text.
        if(burningDay == null) {
            burningDayText.setText(null);
            burningDayWrapper.setVisibility(View.GONE);

        } else {
            // The server value is parsed as yyyy-MM-dd and re-formatted with the localized
            // burning_day_format pattern; if parsing fails, the raw string is shown instead.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

            try {
                Date df = sdf.parse(burningDay);
                sdf = new SimpleDateFormat(getString(R.string.burning_day_format));
                String today = sdf.format(df);
                burningDayText.setText(today);
            } catch (ParseException e) {
                e.printStackTrace();
                burningDayText.setText(burningDay);
            }
            burningDayWrapper.setVisibility(View.VISIBLE);
        }

        // Header View (Profile Layout)
        if (idol.getId() != 99999 && idol.getId() != 99990) {
            buttonGroup = findViewById(R.id.btn_group);
            profileHeaderView = LayoutInflater.from(this).inflate(R.layout.community_header_profile, null);
            listAdapter.addHeader(profileHeaderView);

            // The header fragment is declared in the layout, so it is looked up rather than added.
            headerFragment = (CommunityHeaderFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentHeader);

            // Fragment 추가
            fragmentManager = getSupportFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();

            // On a fresh start the fragments are created and added. After a restore the fragment
            // manager has already re-added them, so they are only looked up, which avoids
            // duplicate fragments in the containers.
            if(savedInstanceState == null) {

                // With the tab hidden, no idol talk fragment exists, so idolTalkFragment stays
                // null; every later use checks for that.
                if(!hideIdolTalk) {
                    idolTalkFragment = IdolTalkFragment.newInstance(idol);
                    fragmentTransaction.add(R.id.idoltalk, idolTalkFragment);
                }

                scheduleFragment = new ScheduleFragment();
                fragmentTransaction.add(R.id.schedule, scheduleFragment);

            } else {

                if(!hideIdolTalk) {
                    idolTalkFragment = (IdolTalkFragment) fragmentManager.findFragmentById(R.id.idoltalk);
                }

                scheduleFragment = (ScheduleFragment) fragmentManager.findFragmentById(R.id.schedule);
            }
            // Committed on both paths, even when the restore path queued nothing.
            fragmentTransaction.commit();

            // FreeBoard, Notice Category
            if(idol.getType() != null && idol.getType().equalsIgnoreCase("B")) {
                buttonGroup.setVisibility(View.GONE);
                profileHeaderView.findViewById(R.id.empty_view).setVisibility(View.GONE);
            }
        }

        // Checked to match the default "-heart" order before the first response arrives.
        orderHeartCheck.setChecked(true);
        listAdapter.addHeader(headerView);
        listView.setAdapter(listAdapter);
        listView.setOnScrollListener(this);
        // On API 23 and above, this listener treats a scroll event whose computed offset equals
        // the previous one as the list settling and runs the idle path, which loads full-size
        // images.
        if (Build.VERSION.SDK_INT >= 23) {
            listView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    View c = listView.getChildAt(0);
                    if (c == null) {
                        return;
                    }
                    // Offset estimate that assumes rows as tall as the first visible child.
                    // Example: first visible position 2, child height 300, child top -40, no
                    // padding gives 40 + 600 = 640.
                    int offset = -c.getTop() + listView.getPaddingTop()
                            + listView.getFirstVisiblePosition() * c.getHeight();
                    if (lastScrollOffset == offset) {
                        onScrollStateChanged(listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
                    }
                    lastScrollOffset = offset;
                }
            });
        }
        // Long clicks copy an article's text in onItemLongClick; the write and lens buttons are
        // handled in onClick.
        listView.setOnItemLongClickListener(this);
        writeButton.setOnClickListener(this);
        lensButton.setOnClickListener(this);
        // The lens button appears only when the idol has a lens URL.
        if (TextUtils.isEmpty(idol.getLensUrl())) {
            lensButton.setVisibility(View.GONE);
        } else {
            lensButton.setVisibility(View.VISIBLE);
        }

        AdLoader.Builder builder = new AdLoader.Builder(this, "YOUR_ADMOB_NATIVE_AD_UNIT_ID");
        // The loader keeps only the latest unified native ad in the static unifiedAd; load
        // failures are just logged.
        nativeAdLoader = builder
                .forUnifiedNativeAd(
                        new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                            @Override
                            public void onUnifiedNativeAdLoaded(UnifiedNativeAd am) {
                                Util.log("===== Admob onUnifiedNativeAdLoaded");
                                if (unifiedAd != null && unifiedAd != am) {
                                    unifiedAd.destroy();
                                }
                                unifiedAd = am;
                            }
                        })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        Util.log("===== Admob onAdFailedToLoad " + errorCode);
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        // Methods in the NativeAdOptions.Builder class can be
                        // used here to specify individual options settings.
                        .build())
                .build();
        // Remembered separately so loadAdRequest and onDestroy use this instance's loader even
        // after another instance replaces the static one.
        ownAdLoader = nativeAdLoader;
        loadAdRequest();
    }

    // 아이돌톡 탭 Visible
    public void setIdolTalkTabVisible(boolean active) {

       // idolTalkTab is assigned only in the regular layout. When hiding the tab while it is
       // selected, the community tab is clicked so containers and fragments switch through the
       // normal onClick path.
       idolTalkTab.setVisibility(active ? View.VISIBLE : View.GONE);

        // 아이돌톡 탭이 선택된 상태면 커뮤니티 탭으로 전환
       if(!active && currentTab == 1) {
           communityTab.callOnClick();
       }
    }

    /**
     * Builds a default request on this instance's own loader; it runs once in initViews and again
     * when the wide photo screen returns OK.
     */
    private void loadAdRequest() {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        ownAdLoader.loadAd(adRequestBuilder.build());
    }

    @Override protected void onResume()
    {
        // When the inherited availability check returns null, the stored account's user and friend
        // info are re-fetched with no callbacks.
        if (IdolAccount.getAccountIsAvailable() == null) {
            IdolAccount account = IdolAccount.getAccount(this);
            if (account != null) {

                // 유저 정보 최신화
                account.fetchUserInfo(this, null);

                // 즐겨찾기 최신화
                account.fetchFriendsInfo(this, null);
            }
        }

        // Posted to the list so the action bar has a measured height before the button group is
        // placed under it.
        if (actionBarVisible && currentTab == 0) {
            listView.post(new Runnable() {
                @Override public void run() {
                    getSupportActionBar().show();
                    buttonGroup.setY(getSupportActionBar().getHeight());
                }
            });
        }

        // Registered here and unregistered in onPause, so video_ready broadcasts are handled only
        // while the screen is in the foreground.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(videoReadyReceiver, new IntentFilter("video_ready"));
        // -1 is this class's own state value; onScrollStateChanged plays videos in visible rows
        // only for it, so playback resumes after returning to the screen.
        onScrollStateChanged(listView, -1);

        super.onResume();


    }

    @Override protected void onPause()
    {
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(videoReadyReceiver);
        // Stops the adapter's shared player so no video keeps playing behind another screen.
        articleAdapter.pausePlayer();
        super.onPause();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        // Get the menu
        optionsMenu = menu;

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.community_menu, menu);
        return true;
    }

    @Override public void onBackPressed()
    {
        // A pending headerLayoutTask would otherwise run after leaving and click tabs on a closing
        // screen.
        listView.removeCallbacks(headerLayoutTask);

        try {

            // When AppState holds no main activity, back starts MainActivity and finishes this
            // screen so the user lands on the main screen; any exception falls back to the default
            // back.
            if (AppState.getInstance(this).getMainActivity() == null) {
                startActivity(MainActivity.createIntent(this, false));
                finish();
            }
            else {
                super.onBackPressed();
            }
        }catch(Exception e)
        {
            super.onBackPressed();
        }

    }

    /**
     * Matches favorites by localized name, not id: both this idol and each entry's idol are
     * localized before comparing. A JSONException stops the loop silently, keeping whatever was
     * set before it.
     */
    private void applyFavorites(JSONObject response) {
        try {
            Gson gson = IdolGson.createGson();
            JSONArray objs = response.getJSONArray("objects");

            // Init is_favorite
            for (int i = 0; i < objs.length(); i++) {
                FavoriteModel item = gson.fromJson(objs.getJSONObject(i).toString(), FavoriteModel.class);


                idol.setLocalizedName(this);
                item.getIdol().setLocalizedName(this);

                if (idol.getName().equals(item.getIdol().getName())) {
                    favoriteId = objs.getJSONObject(i).getInt("id");
                    idol.setFavorite(true);
                }
            }

            // Set is_most
            IdolAccount account = IdolAccount.getAccount(this);
            if (account != null && account.getMost() != null) {
                account.getMost().setLocalizedName(this);

                // When a most idol exists but has another name, the flag is left as it was; it is
                // set false only when there is no account or no most idol.
                if (idol.getName().equals(account.getMost().getName())) {
                    idol.setMost(true);
                }
            } else {
                idol.setMost(false);
            }
        } catch (JSONException e) {
        }
    }

    private void loadFavorites() {
        // Favorites are shared through ApiCacheManager under "favorites/self"; only successful
        // responses are cached, for 3600000 ms, which is one hour. onDialogResult clears this key
        // after a vote for the user's most idol.
        JSONObject cached = ApiCacheManager.getInstance().getCache("favorites/self");
        if(cached == null) {
            ApiResources.getFavorites(this, (String) null,
                    new RobustListener(this) {
                        @Override public void onSuccess(JSONObject response) {
                            if (response.optBoolean("success")) {
                                applyFavorites(response);
                                ApiCacheManager.getInstance().putCache("favorites/self", response, 3600000L);
                            } else {
                                String error = ErrorControl.getErrorMessage(CommunityActivity.this, response);
                                Toast.makeText(CommunityActivity.this, error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new RobustErrorListener(this) {
                        @Override public void onErrorResponse(VolleyError error, String msg) {
                            try {
                                Toast.makeText(CommunityActivity.this, R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
                            }catch (NullPointerException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
        } else {
            applyFavorites(cached);
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home goes through onBackPressed so the up button also reopens MainActivity when none
        // exists.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.more) {
            // 즐겨찾기 on_off(Profile Header Dialog)
            if (Util.mayShowLoginPopup(this)) {
                return true;
            }
            logUiEvent("button_press", "community_menu");
            if (headerFragment != null) {
                headerFragment.showIdolDialog(this, idol);
            }
        }
        return super.onOptionsItemSelected(item);
    }


    /* 커뮤니티의 아티클 더 불러오기 */
    protected void loadMoreArticles() {
        // Appends the page at nextPageUrl; onScroll calls this only after setting loadingMore.
        loadArticles(false);
    }

    protected void refreshArticles() {
        // Reloads from the first page with the current sortOrder and keyword.
        loadArticles(true);
    }

    // 정렬 기준에 따른 게시글 비교
    private Comparator<ArticleModel> articleComparator = new Comparator<ArticleModel>() {
        @Override
        public int compare(ArticleModel lhs, ArticleModel rhs) {
            // Any order other than "-created_at" sorts by hearts descending, then newer first.
            // Example: A with 10 hearts sorts before B with 5; with equal hearts the later
            // createdAt wins. Time order sorts newer first, with hearts breaking ties.
            if (!sortOrder.equals("-created_at")) {
                if (lhs.getHeart() > rhs.getHeart()) {
                    return -1;
                }
                if (lhs.getHeart() < rhs.getHeart()) {
                    return 1;
                }
                return lhs.getCreatedAt().getTime() > rhs.getCreatedAt().getTime() ? -1 : 1;
            }
            if (lhs.getCreatedAt().getTime() > rhs.getCreatedAt().getTime()) {
                return -1;
            }
            if (lhs.getCreatedAt().getTime() < rhs.getCreatedAt().getTime()) {
                return 1;
            }
            return lhs.getHeart() > rhs.getHeart() ? -1 : 1;
        }
    };

    /**
     * Guards load-more: set true in onScroll, and released in the listener's dispatch, in the
     * single-argument error callback, and when there is no next page, so overlapping page requests
     * are avoided.
     */
    private AtomicBoolean loadingMore = new AtomicBoolean(false);

    // 커뮤니티의 더 불러오기
    protected void loadArticles(final boolean reset) {

        // onResponse is routed through dispatch, which after the base dispatch closes the progress
        // and clears loadingMore for each response this listener receives.
        RobustListener listener = new RobustListener(this) {
            @Override
            public void onResponse(JSONObject response) {
                dispatch((JSONObject) response);
            }

            @Override
            public void onSuccess(JSONObject response) {

                if (response.optBoolean("success")) {
                    // A reset clears every row, footer included. A next page removes only the
                    // footer placeholder so new rows follow the last real article.
                    if (reset) {
                        // 리셋일 경우 아이템 모두 삭제
                        articleAdapter.clear();
                    } else {

                        // 리셋이 아닌경우 footer만 삭제
                        articleAdapter.remove(footerModel);
                    }

                    ArrayList<ArticleModel> items = new ArrayList<ArticleModel>();
                    Gson gson = IdolGson.createGson(true);

                    try {
                        // optString falls back to null when "next" is absent, and a literal "null"
                        // string is mapped to null as well, so both mean the last page.
                        nextPageUrl = response.getJSONObject("meta").optString("next", null);
                        if (nextPageUrl != null && nextPageUrl.equals("null")) {
                            nextPageUrl = null;
                        }

                        JSONArray objs = response.getJSONArray("objects");
                        items.clear();
                        for (int i = 0; i < objs.length(); i++) {
                            ArticleModel newItem = gson.fromJson(objs.getJSONObject(i).toString(), ArticleModel.class);

                            // New rows are buffered in items, so the adapter count, and with it
                            // lastIndex, does not change inside this loop; every incoming article
                            // is compared with the same last existing row.
                            int lastIndex = articleAdapter.getCount() - 1;

                            // Dedupe
                            boolean isDuplicated = false;
                            // An article is dropped when its resource URI equals the row that was
                            // last before this page and that row sits at index 1 or above.
                            // Example: after 20 rows ending in URI X, a page containing X skips
                            // only that entry. After a reset the adapter is empty, lastIndex is
                            // -1, and nothing is dropped.
                            if (lastIndex > 0 && lastIndex > (articleAdapter.getCount() - 50)
                                    && articleAdapter.getItem(lastIndex).getResourceUri().equals(newItem.getResourceUri())) {
                                isDuplicated = true;
                            }

                            if (!isDuplicated) {
                                newItem.setEnterTime(enterTime);
                                items.add(newItem);
                            }
                        }

                        // A fresh footer each time keeps footerModel pointing at the instance
                        // actually added, so the next page's remove finds it.
                        footerModel = new ArticleModel(); // Add footer

                        // AndroidOS 버전이 진저브래드 일때
                        if (Build.VERSION.SDK_INT == 10) {
                            for (int i = 0; i < items.size(); i++) {
                                articleAdapter.add(items.get(i));
                            }
                        } else {
                            // API stands for 11
                            articleAdapter.addAll(items);
                        }

                        // Add footer
                        if (nextPageUrl != null) {
                            articleAdapter.add(footerModel);
                        }

                        // Visibility follows this page's item count, not the adapter's total.
                        if (items.size() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }

                        articleAdapter.notifyDataSetChanged();
                        if (reset && articleAdapter.getCount() > 0) {
                            listView.setSelection(0); // 스크롤 맨 위로
                        }

                        // After a reset, a one-shot layout listener runs the idle scroll handling
                        // once the new rows are laid out, so images load without a scroll; it
                        // removes itself first so it fires once.
                        if (reset) {
                            listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                                @Override
                                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                    listView.removeOnLayoutChangeListener(this);
                                    onScrollStateChanged(listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
                                }
                            });
                        }

                        Util.closeProgress();
                    } catch (JSONException e) {
                    }
                } else {
                    Util.closeProgress();
                    String error = ErrorControl.getErrorMessage(CommunityActivity.this, response);
                    Toast.makeText(CommunityActivity.this, error, Toast.LENGTH_SHORT).show();
                }

                // Posted after every response for regular idols, so headerY is measured after
                // layout and the tab selection in headerLayoutTask is applied again after each
                // page.
                if(idol.getId() != 99999 && idol.getId() != 99990) {

                    listView.post(headerLayoutTask);
                }
            }

            @Override
            public void dispatch(JSONObject response) {
                super.dispatch(response);
                Util.closeProgress();
                loadingMore.set(false);
            }
        };


        // The two-argument callback reports the error. The single-argument overload also releases
        // loadingMore, so a failed page does not block later load-more attempts.
        RobustErrorListener errorListener = new RobustErrorListener(this) {
            @Override public void onErrorResponse(VolleyError error, String msg) {
                Util.closeProgress();
                Toast.makeText(CommunityActivity.this, R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
                if (Util.isDebug()) {
                    showAlert(msg);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                Util.closeProgress();
                loadingMore.set(false);
            }
        };

        // isMost is true only when the user's most idol has this idol's id; it is passed to both
        // article requests.
        IdolAccount account = IdolAccount.getAccount(this);
        boolean isMost = false;
        if (account != null && account.getUserModel() != null && account.getUserModel().getMost() != null
                && account.getUserModel().getMost().getId() == idol.getId()) {
            isMost = true;
        }

        // Reset일 경우 처음부터 로딩
        if (reset) {
            // Cleared before the request so onScroll cannot start a load-more from the previous
            // list's next page while the reset is in flight.
            nextPageUrl = null;
            ApiResources.getArticles(this, idol, isMost, sortOrder, keyword, listener, errorListener);
        } else {

            // 다음값 없다면 리턴
            if (nextPageUrl == null) {
                loadingMore.set(false);
                return;
            }

            // 다음값이 있다면 서버로 넘기
            ApiResources.getArticlesByUrl(this, nextPageUrl, isMost, keyword, listener, errorListener);
        }
    }


    /**
     * Fetches one article and puts it at the index of the row with the same resource URI, keeping
     * its position. When no row matches, the list is unchanged.
     */
    protected void refreshArticle(final String resouceUri) {
        Util.showProgress(this);
        ApiResources.getArticle(this, resouceUri, new RobustListener(this) {
                    @Override public void onSuccess(JSONObject response) {
                        Util.closeProgress();
                        try {
                            ArticleModel newItem = IdolGson.createGson(true).fromJson(response.toString(), ArticleModel.class);

                            // Find old item and replace
                            for (int i = 0; i < articleAdapter.getCount(); i++) {
                                ArticleModel item = articleAdapter.getItem(i);
                                if (item.getResourceUri().equals(resouceUri)) {
                                    articleAdapter.remove(item);
                                    articleAdapter.insert(newItem, i);
                                    articleAdapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new RobustErrorListener(this) {
                    @Override public void onErrorResponse(VolleyError error, String msg) {
                        Util.closeProgress();
                        Toast.makeText(CommunityActivity.this, R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
                        if (Util.isDebug()) {
                            showAlert(msg);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                        Util.closeProgress();
                    }
                });
    }

    /**
     * Lets code outside this class reach the list's adapter; the video runnable uses it to borrow
     * the shared player.
     */
    protected ArticleAdapter getArticleAdapter() {
        return articleAdapter;
    }

    @Override public void onArticleClicked(final ArticleModel article, View view, final int position)
    {
        // Dispatches on the id of the view tapped inside a row; position is the adapter position
        // passed on to dialogs and result intents.
        switch (view.getId()) {
            case R.id.btn_remove: {
                // The progress shown here is closed in onDialogResult whenever request 14 returns,
                // whatever its result.
                Util.showProgress(this);
                logUiEvent("button_press", "community_delete");
                ArticleRemoveDialogFragment dialog =  ArticleRemoveDialogFragment.newInstance(article, position);
                dialog.setRequestCode(14);
                dialog.show(getSupportFragmentManager(), "remove");
                break;
            }
            case R.id.btn_edit: {
                logUiEvent("button_press", "community_edit");
                // The article travels as extra_article; request 15 returns a resource_uri to
                // refresh one row, or nothing to reload the list.
                Intent intent = WriteArticleActivity.createIntent(this, idol);
                intent.putExtra("extra_article", article);
                startActivityForResult(intent, 15);
                break;
            }
            case R.id.btn_report:
            {
                IdolAccount account = IdolAccount.getAccount(this);
                if (account == null && Util.mayShowLoginPopup(this)) {
                    break;
                }
                logUiEvent("button_press", "community_report");
                // Reported URIs are kept per account in default preferences under the key of the
                // email plus "_did_report"; onDialogResult adds to it after a successful report.
                Set<String> reportedArticles = PreferenceManager.getDefaultSharedPreferences(this).getStringSet(
                        account.getEmail() + "_did_report", new HashSet<String>());

                if (reportedArticles.contains(article.getResourceUri())) {
                    Toast.makeText(this, R.string.failed_to_report__already_reported, Toast.LENGTH_SHORT).show();
                } else {
                    ReportDialogFragment dialog = ReportDialogFragment.newInstance(article, position);

                    // Set 신고시 감소 하트 알림 문구
                    int report = ConfigModel.getInstance(this).reportHeart;
                    if (report > 0) {
                        String reportHeart = "#" + Integer.toHexString(ContextCompat.getColor(this, R.color.default_red)).substring(2);
                        dialog.setMessage(Html.fromHtml(String.format(getResources().getString(R.string.msg_report_confirm), "<FONT color=" + reportHeart + ">" + String.valueOf(report) + "</FONT>")));
                    }

                    // 특정 아이돌 ID 예외 처리
                    IdolModel idol = article.getIdol();
                    if (idol.getId() == 99999 || idol.getId() == 99990) {
                        String desc = getString(R.string.report_desc);
                        dialog.setMessage(Html.fromHtml(desc));
                    }

                    dialog.setRequestCode(12);
                    dialog.show(getSupportFragmentManager(), "report");
                }
                break;
            }
            case R.id.footer_comment:
            {
                if (Util.mayShowLoginPopup(this)) {
                    break;
                }
                logUiEvent("button_press", "community_comment");
                // Request 13 returns the new comment count, which onActivityResult writes into the
                // row at position.
                Intent intent = CommentActivity.createIntent(CommunityActivity.this, article, position);
                startActivityForResult(intent, 13);
                break;
            }
            case R.id.ll_preview_info: {
                // A non-empty YouTube id opens the standalone player as request 1, or a
                // SERVICE_MISSING dialog when nothing can handle it; any other link opens with
                // ACTION_VIEW, and failures are only printed.
                String videoId = Util.getYoutubeVideoId(article.getLinkUrl());
                if (!videoId.equals("")) {
                    Intent intent = YouTubeStandalonePlayer.createVideoIntent(this, Const.mapsApiKey, videoId, 0, true, false);
                    if (intent != null) {
                        if (canHandleIntent(intent)) {
                            startActivityForResult(intent, 1);
                        } else {
                            YouTubeInitializationResult.SERVICE_MISSING
                                    .getErrorDialog(this, 2).show();
                        }
                    }
                } else {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(article.getLinkUrl()));
                        startActivity(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case R.id.footer_heart: { // 하트버튼
                if (Util.mayShowLoginPopup(this)) {
                    break;
                }
                Util.showProgress(this);
                // Heart info decides the outcome. An inactive vote shows the begin and end period.
                // Zero total hearts offers the heart shop. vote_able "Y" opens the vote dialog.
                // gcode 1 shows the time-over toast, and any other case shows the not-able
                // message.
                ApiResources.getHeartInfo(this,
                        new RobustListener(this) {
                            @Override
                            public void onSuccess(JSONObject response) {
                                Util.closeProgress();
                                if (response.optBoolean("success")) {

                                    int code = response.optInt("gcode") ;

                                    // 투표 사용 가능 유무
                                    if (response.optString("active").equals("Y")) {
                                        if (response.optInt("total_heart") == 0) {
                                            // Free heart 0, Paid heart 0
                                            Util.showTwoButtonDialog(CommunityActivity.this, null,
                                                    getString(R.string.msg_go_to_add_heart),
                                                    new View.OnClickListener() {
                                                        @Override public void onClick(View v) {
                                                            Util.closeDialog();
                                                            startActivity(HeartPlusActivity.newIntent(CommunityActivity.this));
                                                        }
                                                    },
                                                    new View.OnClickListener() {
                                                        @Override public void onClick(View v) {
                                                            Util.closeDialog();
                                                        }
                                                    });
                                        }
                                        else {
                                            if (response.optString("vote_able").equalsIgnoreCase("Y")) {
                                                // Show vote dialog
                                                showVoteDialog(article, position,
                                                        response.optInt("total_heart"),
                                                        response.optInt("free_heart"));
                                            }
                                            else if(code == 1) {
                                                Toast.makeText(CommunityActivity.this, getString(R.string.response_users_is_active_time_over), Toast.LENGTH_SHORT).show();
                                            }
                                            else {
                                                Toast.makeText(CommunityActivity.this, getString(R.string.msg_not_able_vote), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    } else {
                                        String begin = response.optString("begin");
                                        String end = response.optString("end");
                                        begin = Util.formatDateTime(begin);
                                        end = Util.formatDateTime(end);

                                        String message = String.format(getString(R.string.msg_unable_use_vote), begin, end);

                                        Util.showOneButtonDialog(CommunityActivity.this, null, message,
                                                new View.OnClickListener() {
                                                    @Override public void onClick(View v) {
                                                        Util.closeDialog();
                                                    }
                                                });
                                    }
                                } else {
                                    String msg = ErrorControl.getErrorMessage(CommunityActivity.this, response);
                                    Toast.makeText(CommunityActivity.this, msg, Toast.LENGTH_SHORT).show();
                                }
                            }
                        },
                        new RobustErrorListener(this) {
                            @Override public void onErrorResponse(VolleyError error, String msg) {
                                Util.closeProgress();
                                Toast.makeText(CommunityActivity.this, R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
                                if (Util.isDebug()) {
                                    showAlert(msg);
                                }
                            }
                        });
                break;
            }
            case R.id.photo:
            case R.id.name: {
                logUiEvent("button_press", "community_profile");
                FragmentManager manager =  getSupportFragmentManager();
                // The profile dialog gets the author and the article's idol resource URI.
                ProfileDialogFragment dialog = ProfileDialogFragment.newInstance(article.getUser(), article.getIdol().getResourceUri());
                dialog.show(manager, "profile");
                break;
            }
            case R.id.attach_button:
            case R.id.attach_photo: {
                logUiEvent("button_press", "community_widephoto");
                Intent intent = WidePhotoActivity.createIntent(this, article);
                // Request 3: an OK result only triggers a new ad request.
                startActivityForResult(intent, 3);
                break;
            }
            case R.id.icon_secret: {
                Util.showNoticeDialog(this, null, getString(R.string.lable_show_private), new View.OnClickListener() {
                            @Override public void onClick(View v) {
                                Util.closeDialog();
                            }
                        });
                break;
            }
            case R.id.button_heartbox: {
                Util.showProgress(this);
                // The idol's heart box state in AppState is set false before the request;
                // heartBoxHandler sends it after 1000 ms and closes this progress in its
                // callbacks.
                AppState.getInstance(this).heartBoxStates.put(idol.getId(), false);
                heartBoxHandler.sendEmptyMessageDelayed(0, 1000);
                break;
            }
            case R.id.footer_share:
            {
                // Shares plain text of a fixed article link built from the article id through the
                // system chooser.
                String msg = "https://www.app.example/articles/" + article.getId();
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, msg);
                logUiEvent("button_press", "community_share");
                startActivity(Intent.createChooser(share, getResources().getString(R.string.title_share)));
            }
        }
    }

    private void showVoteDialog(ArticleModel article, int position, int totalHeart, int freeHeart) {
        // Request code 10: onDialogResult adds the returned heart count to the row at position.
        VoteDialogFragment dialog = VoteDialogFragment.newInstance(article, position, totalHeart, freeHeart);
        dialog.setRequestCode(10);
        dialog.show(getSupportFragmentManager(), "community_vote");
    }

    Runnable headerLayoutTask = new Runnable() {
        // Runs after each article load for regular idols. It mirrors the community-tab fragment
        // state, measures headerY, places the button group, and then applies push or category tab
        // selection.
        @Override public void run() {

            // The fragments' lifecycle methods are called by hand; only the header fragment is
            // active while the community tab shows.
            if (idolTalkFragment != null) {
                idolTalkFragment.onPause();
            }

            scheduleFragment.onPause();
            headerFragment.onResume();

            // Example: a 900 px profile header on a density-3 screen gives 900 - 144 = 756.
            headerY = Math.round(profileHeaderView.getHeight() - Util.convertDpToPixel(CommunityActivity.this, 48));
            buttonGroup.setY(headerY);
            buttonGroup.bringToFront();

            // The push check runs before the category check, so a push with category "idoltalk"
            // ends on the idol talk tab. Clicking an already selected tab does nothing in onClick.
            if(fromPush) {
                scheduleTab.callOnClick();
            }

            // 1. 탭 선택 지정들
            if(category.equals("idoltalk")) {

                idolTalkTab.callOnClick();

            } else if(category.equals("schedule")) {

                scheduleTab.callOnClick();
            }
        }
    };

    /**
     * Only restores the bar when onScroll last showed it; the button group then sits directly
     * under the action bar.
     */
    private void syncHeaderPosition()
    {
        if (actionBarVisible) {
            getSupportActionBar().show();
            buttonGroup.setY(getSupportActionBar().getHeight());
        }
    }

    @Override public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.btn_lens: {
                startActivity(LensActivity.createIntent(this, idol));
                break;
            }
            case R.id.btn_order_heart: {
                logUiEvent("button_press", "hof_order_heart");
                // The list is refetched only when the order actually changes; the checkboxes are
                // set by hand to reflect the new order.
                if (!sortOrder.equals("-heart")) {
                    orderTimeCheck.setChecked(false);
                    orderHeartCheck.setChecked(true);
                    sortOrder = "-heart";
                    refreshArticles();
                }
                break;
            }
            case R.id.btn_order_time: {
                logUiEvent("button_press", "hof_order_time");
                if (!sortOrder.equals("-created_at")) {
                    orderTimeCheck.setChecked(true);
                    orderHeartCheck.setChecked(false);
                    sortOrder = "-created_at";
                    refreshArticles();
                }
                break;
            }
            case R.id.btn_write: {
                if (Util.mayShowLoginPopup(this)) {
                    return;
                }
                // Request 11: an OK result switches to newest-first, clears the keyword and
                // reloads.
                startActivityForResult(WriteArticleActivity.createIntent(this, idol), 11);
                break;
            }
            case R.id.tabbtn_community: {

                // Each tab branch moves the selected state, shows one container, swaps the three
                // icons and calls the fragments' onPause/onResume by hand so only the shown tab's
                // fragment is active.
                if(currentTab != 0) {

                    logUiEvent("button_press", "community_article");
                    selectedTab.setSelected(false);
                    selectedTab = (ImageButton) v;
                    selectedTab.setSelected(true);

                    // 화면 전환
                    communityContainer.setVisibility(View.VISIBLE);
                    idolTalkContainer.setVisibility(View.GONE);
                    scheduleContainer.setVisibility(View.GONE);

                    // 탭 선택
                    currentTab = 0;
                    communityTab.setImageResource(R.drawable.tap_community_on);
                    idolTalkTab.setImageResource(R.drawable.tap_idoltalk_off);
                    scheduleTab.setImageResource(R.drawable.tap_schedule_off);

                    if (idolTalkFragment != null) {
                        idolTalkFragment.onPause();
                    }
                    scheduleFragment.onPause();
                    headerFragment.onResume();

                    // The action bar and button position are managed only while the community tab
                    // is current, so they are restored on return to it.
                    syncHeaderPosition();
                }
                break;
            }

            case R.id.tabbtn_idoltalk: {
                if(currentTab != 1) {
                    logUiEvent("button_press", "community_talk");
                    selectedTab.setSelected(false);
                    selectedTab = (ImageButton) v;
                    selectedTab.setSelected(true);

                    // 화면 전환
                    communityContainer.setVisibility(View.GONE);
                    idolTalkContainer.setVisibility(View.VISIBLE);
                    scheduleContainer.setVisibility(View.GONE);

                    // 탭 선택
                    currentTab = 1;
                    communityTab.setImageResource(R.drawable.tap_community_off);
                    idolTalkTab.setImageResource(R.drawable.tap_idoltalk_on);
                    scheduleTab.setImageResource(R.drawable.tap_schedule_off);

                    currentTab = 1;

                    // 화면 초기화
                    headerFragment.onPause();
                    scheduleFragment.onPause();

                    if (idolTalkFragment != null) {
                        idolTalkFragment.onResume();
                    }
                }

                break;
            }
            case R.id.tabbtn_schedule: {

                if(currentTab != 2) {

                    logUiEvent("button_press", "community_schedule");
                    selectedTab.setSelected(false);
                    selectedTab = (ImageButton) v;
                    selectedTab.setSelected(true);

                    // 화면 전환
                    communityContainer.setVisibility(View.GONE);
                    idolTalkContainer.setVisibility(View.GONE);
                    scheduleContainer.setVisibility(View.VISIBLE);

                    // 탭 선택
                    communityTab.setImageResource(R.drawable.tap_community_off);
                    idolTalkTab.setImageResource(R.drawable.tap_idoltalk_off);
                    scheduleTab.setImageResource(R.drawable.tap_schedule_on);

                    currentTab = 2;

                    // 화면 초기화
                    headerFragment.onPause();

                    if (idolTalkFragment != null) {
                        idolTalkFragment.onPause();
                    }

                    scheduleFragment.onResume();
                }

                break;
            }
        }
    }

    @Override public void onLinkClicked(String linkUrl)
    {
        // Same link handling as the preview row: a YouTube id opens the standalone player as
        // request 1, other links open with ACTION_VIEW.
        String videoId = Util.getYoutubeVideoId(linkUrl);
        if (!videoId.equals("")) {
            Intent intent = YouTubeStandalonePlayer.createVideoIntent(
                    this, Const.mapsApiKey, videoId, 0, true, false);

            if (intent != null) {
                if (canHandleIntent(intent)) {
                    startActivityForResult(intent, 1);
                } else {
                    YouTubeInitializationResult.SERVICE_MISSING
                            .getErrorDialog(this, 2).show();
                }
            }
        } else {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
                startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override public void onDialogResult(int requestCode, int resultCode, Intent data)
    {
        // 투표 다이얼로그에 대한 결과 처리
        if (requestCode == 10 && resultCode == 1) {
            int position = data.getIntExtra("article_position", -1);
            int heart = data.getIntExtra("heart", 0);
            if (position >= 0) {
                ArticleModel article = articleAdapter.getItem(position);
                article.setHeart(article.getHeart() + heart);
                articleAdapter.notifyDataSetChanged();
            }

            // 깜짝 하트 알림 Dialog
            String eventHeart = data.getStringExtra("event_heart");
            // A non-null event_heart means the vote also won surprise hearts, shown in a modal
            // dialog.
            if (eventHeart != null) {
                showSurpriseHeartDialog(eventHeart);
            }

            try {
                IdolAccount account = IdolAccount.getAccount(this);
                // Voting for the user's most idol drops the cached favorites and marks this
                // screen's result OK; any exception here is ignored.
                if (account != null && account.getUserModel() != null && account.getUserModel().getMost() != null
                        && account.getUserModel().getMost().getId() == idol.getId()) {
                    ApiCacheManager.getInstance().clearCache("favorites/self");
                    setResult(RESULT_OK);
                }
            } catch (Exception e) {
            }
        }

        // 신고 결과
        if (requestCode == 12 && resultCode == 1) {
            int position = data.getIntExtra("article_position", -1);
            if (position >= 0) {
                ArticleModel article = articleAdapter.getItem(position);
                article.setReportCount(article.getReportCount() + 1);
                articleAdapter.notifyDataSetChanged();

                // Store to resource uri for preventing duplicated report
                IdolAccount account = IdolAccount.getAccount(this);
                if (account != null) {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editor = pref.edit();

                    // Copied into a new HashSet because the set returned by getStringSet must not
                    // be modified in place; the copy is then written back.
                    Set<String> reportedArticles = new HashSet<String>(pref.getStringSet(
                            account.getEmail() + "_did_report", new HashSet<String>()));

                    reportedArticles.add(article.getResourceUri());
                    editor.putStringSet(account.getEmail() + "_did_report", reportedArticles).commit();
                }
            }
        }

        // 게시물 삭제 결과 처리
        if(requestCode == 14) {
            // Closes the progress opened in onArticleClicked for request 14, whether the delete
            // succeeded or not.
            Util.closeProgress();
        }


        if(requestCode == 14 && resultCode == 1) {
            int position = data.getIntExtra("article_position", -1);

            ArticleModel article = articleAdapter.getItem(position);
            // The row at the returned position is removed, and the shared player is paused in case
            // it was playing that row's video.
            articleAdapter.remove(articleAdapter.getItem(position));
            articleAdapter.pausePlayer();
            articleAdapter.notifyDataSetChanged();

        }

        if (requestCode == 16 && resultCode == 1) {
            // Request 16 results from dialogs are forwarded to the idol talk fragment when it
            // exists.
            if (idolTalkFragment != null) {
                idolTalkFragment.onDialogResult(requestCode, resultCode, data);
            }
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning OK from the wide photo screen only refreshes the ad and skips the other
        // checks.
        if (requestCode == 3 && resultCode == RESULT_OK) {
            loadAdRequest();
            return;
        }

        // 글 수정 모드
        if (requestCode == 15 && resultCode == RESULT_OK) {
            String resourceUri = data.getStringExtra("resource_uri");
            if (resourceUri != null) {
                refreshArticle(resourceUri);
            } else {
                refreshArticles();
            }
            return;
        }

        // 글쓰기 -> 글쓰기 완료시
        if (requestCode == 11 && resultCode == RESULT_OK) {
            // After a new post, newest-first order is forced and the keyword cleared so the new
            // article appears at the top.
            sortOrder = "-created_at";
            orderTimeCheck.setChecked(true);
            orderHeartCheck.setChecked(false);
            keyword = null;
            articleAdapter.pausePlayer();
            refreshArticles();
        }

        // 댓글 쓰기 완료시
        if (requestCode == 13 && resultCode == RESULT_OK) {
            if (data != null) {
                int position = data.getIntExtra("article_position", -1);
                // The extra key is read as article_commnet_count; a missing value gives -1, which
                // is stored as the comment count.
                int commentCount = data.getIntExtra("article_commnet_count", -1);

                if (position >= 0) {
                    ArticleModel article = articleAdapter.getItem(position);
                    article.setCommentCount(commentCount);
                    articleAdapter.notifyDataSetChanged();
                }
            }
        } else if (requestCode == 1 && resultCode != RESULT_OK) { // 비디오 실행시 오류
            if (data == null) {
                return;
            } else {
                YouTubeInitializationResult errorReason =
                        YouTubeStandalonePlayer.getReturnedInitializationResult(data);
                if (errorReason.isUserRecoverableError()) {
                    errorReason.getErrorDialog(this, 0).show();
                } else {
                    String errorMessage = String.format("There was an error initializing the YouTubePlayer (%1$s)", errorReason.toString());
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }

        // 일정 탭 설정 요청
        if(requestCode == 16 && resultCode == RESULT_OK) {

            // 선택 탭 가져오기
            selectedTab.setSelected(false);
            selectedTab = (ImageButton) scheduleTab;
            selectedTab.setSelected(true);

            // 화면 전환
            communityContainer.setVisibility(View.GONE);
            idolTalkContainer.setVisibility(View.GONE);
            scheduleContainer.setVisibility(View.VISIBLE);

            // 탭 선택
            communityTab.setImageResource(R.drawable.tap_community_off);
            idolTalkTab.setImageResource(R.drawable.tap_idoltalk_off);
            scheduleTab.setImageResource(R.drawable.tap_schedule_on);

            currentTab = 2;

            // 화면 초기화
            headerFragment.onPause();

            if (idolTalkFragment != null) {
                idolTalkFragment.onPause();
            }

            scheduleFragment.onResume();
        }
    }


    /**
     * At most one delayed full-image task is pending; each idle scroll replaces it and onScroll
     * cancels it.
     */
    Handler imageHandler = new Handler();
    Runnable imageLoadTask = null;

    /**
     * position is a child index among visible rows, not an adapter position. Before API 19 nothing
     * is played, and rows without an exo player view are skipped.
     */
    private void playVideoAt(AbsListView view, int position) {

        if (Build.VERSION.SDK_INT < 19) {
            return;
        }

        final View convertView = view.getChildAt(position);
        View photoFrame = convertView.findViewById(R.id.attach_frame);
        final View photo = convertView.findViewById(R.id.attach_photo);
        final PlayerView exoPlayerView = (PlayerView) convertView.findViewById(R.id.attach_exoplayer_view);

        if(exoPlayerView == null) {
            return;
        }

        if(exoPlayerView.getVisibility() == View.VISIBLE) {
            // The row's LoopingMediaSource is read from the player view's tag, so the row binding
            // must store it there.
            final LoopingMediaSource mediaSource = (LoopingMediaSource) exoPlayerView.getTag();

            View videoView = (View) exoPlayerView;
            int videoHeight = videoView.getHeight();

            int[] location = new int[2];
            exoPlayerView.getLocationInWindow(location);
            int videoTop = location[1];
            int videoCenter = videoTop + (videoHeight / 2);

            listView.getLocationInWindow(location);
            final int videoViewTop = location[1];
            int videoViewBottom = videoViewTop + listView.getHeight();


            // 화면에 나타났는지 체크
            // 동영상이 완전히 화면에들어와야만 표시하도록 조정
            if(videoTop >= videoViewTop && (videoTop + videoHeight) <= videoViewBottom) {
                // 동영상 플레이어에 대한 업데이트 태스크를 진행한다.
                playingPhotoView = photo;
                playerView = exoPlayerView;

                final PlayerView videoView1 = exoPlayerView;

                Runnable updatePlayerTimeProgress = new Runnable() {
                    @Override
                    public void run() {

                        // On first show the view has no player, so the adapter's shared player is
                        // attached and prepared; an attached player that is not playing is
                        // prepared again and started.
                        SimpleExoPlayer videoView = (SimpleExoPlayer) videoView1.getPlayer();

                        // 첫 로딩시 플레이어가 없을때
                        if (videoView == null) {
                            videoView = getArticleAdapter().getPlayer();
                            videoView.setPlayWhenReady(false);

                            videoView1.setPlayer(videoView);

                            videoView.prepare(mediaSource);
                            videoView.setPlayWhenReady(true);
                        }

                        if (videoView.getPlayWhenReady()) {
                            if (photo.getVisibility() == View.VISIBLE) {

                            }

                        } else {

                            videoView.prepare(mediaSource);
                            videoView.setPlayWhenReady(true);
                        }
                    }

                };

                // Posted so the player work runs on the view's next message loop pass rather than
                // inside the scroll callback.
                exoPlayerView.post(updatePlayerTimeProgress);

            } else {

                // 화면에서 안보일때 동영상 내리기
                SimpleExoPlayer player = (SimpleExoPlayer) exoPlayerView.getPlayer();
                if(player != null) {
                    player.stop();
                }

                // 플레이어 내려놓기
                exoPlayerView.setPlayer(null);

                if(photo.getVisibility() == View.GONE) {
                    photo.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override public void onScrollStateChanged(AbsListView view, int scrollState)
    {

        // 리스트가 보이는 영역인지 체크해서 동영상 재생하기
        for(int i = 0; i <= listView.getLastVisiblePosition() - listView.getFirstVisiblePosition(); i++) {
            if(scrollState == -1) { // onResume에서 호출된 경우
                playVideoAt(view, i);

            }
        }

        // 스크롤이 멈췄을 때 이미지 로드
        if (scrollState == 0) {

            ImageLoader imgloader = AppState.getInstance(this).getImageLoader();

            if(imageLoadTask != null) {
                imageHandler.removeCallbacks(imageLoadTask);
            }

            imageLoadTask = new Runnable() {
                @Override
                public void run() {

                    if(scrollState != 0) {
                        return;
                    }

                    for(int i = 0; i <= listView.getLastVisiblePosition() - listView.getFirstVisiblePosition(); i++) {

                        View listItem = listView.getChildAt(i);
                        final ImageView attachImage = (ImageView) listItem.findViewById(R.id.attach_photo);

                        if(attachImage != null && attachImage.getTag() != null) {
                            String uri = (String) attachImage.getTag();

                            Util.log(">>>>>>>>>>>>>>> loading original size image " + uri);

                            if(attachImage.getTag(R.id.TAG_LOAD_LARGE_IMAGE) == Boolean.TRUE) {
                                if(attachImage.getTag(R.id.TAG_IS_UMJJAL) == Boolean.FALSE) {
                                    imgloader.loadImage(uri, new ImageLoadingListener() {
                                        @Override
                                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                                            // Rows are recycled, so the bitmap is applied only if
                                            // the view's tag still names the URI that finished
                                            // loading.
                                            String insertUri = (String) attachImage.getTag();

                                            if(insertUri == null) {
                                                return;
                                            }

                                            if(!insertUri.equals(s)) {
                                                return;
                                            }

                                            attachImage.setImageBitmap(bitmap);
                                            Util.log(">>>>>>>>>>>>>>> image displayed " + s);
                                        }

                                        @Override
                                        public void onLoadingStarted(String s, View view) {

                                        }

                                        @Override
                                        public void onLoadingFailed(String s, View view, FailReason failReason) {

                                        }

                                        @Override
                                        public void onLoadingCancelled(String s, View view) {

                                        }
                                    });
                                }

                            }
                        }
                    }
                }
            };

            // The one-second delay lets onScroll cancel the task if scrolling resumes past the
            // first row before it runs.
            imageHandler.postDelayed(imageLoadTask, 1000);

            // loading photo image in user's inertia feeling
            for(int i = 0; i <= listView.getLastVisiblePosition() - listView.getFirstVisiblePosition(); i++) {

                View listItem = listView.getChildAt(i);
                final ImageView attachImage = (ImageView) listItem.findViewById(R.id.attach_photo);

                if(attachImage != null && attachImage.getTag() != null) {
                    if(attachImage.getTag(R.id.TAG_IS_UMJJAL) == Boolean.FALSE) {
                        String uri = (String) attachImage.getTag();

                        List<Bitmap> bitmap = MemoryCacheUtils.findCachedBitmapsForImageUri(uri, ImageLoader.getInstance().getMemoryCache());
                        File cached = DiskCacheUtils.findInCache(uri, ImageLoader.getInstance().getDiskCache());

                        if(bitmap.size() > 0 || cached != null) {
                            Util.log("----------------- image is cached. show immediately " + uri);
                            imgloader.loadImage(uri, new ImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                    attachImage.setImageBitmap(bitmap);
                                }

                                @Override
                                public void onLoadingStarted(String s, View view) {

                                }

                                @Override
                                public void onLoadingFailed(String s, View view, FailReason failReason) {

                                }

                                @Override
                                public void onLoadingCancelled(String s, View view) {

                                }
                            });
                        }
                    }
                }

            }


        }
    }

    @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // 동영상 체크(사진 이미지 리원본 로드 위한 화면 스크롤)
        if(imageLoadTask != null && firstVisibleItem > 0) {
            imageHandler.removeCallbacks(imageLoadTask);
        }

        // 자원 초기화
        playingPhotoView = null;
        playerView = null;

        View c = listView.getChildAt(0);
        if (c == null) {
            return;
        }

        // Header tracking applies only to regular idols on the community tab; the other tabs keep
        // the button group where it is.
        if (idol.getId() != 99999 && idol.getId() != 99990 && currentTab == 0) {

            int scrollPosition = -c.getTop() + listView.getPaddingTop()
                    + listView.getFirstVisiblePosition() * c.getHeight();
            int me = headerY - scrollPosition;
            int actionBarHeight = getSupportActionBar().getHeight();

            // Example: headerY 756 and action bar height 168. At scroll 300 the difference is 456,
            // so the group follows at 456; at scroll 650 it is 106, below 168, so the group pins
            // at 168.
            if (me < actionBarHeight || firstVisibleItem > 0) {
                // home
                buttonGroup.setY(actionBarHeight);
            } else {
                // top
                buttonGroup.setY(headerY - scrollPosition);
            }

            // With the same numbers, the bar stays hidden while scroll is at most 756 - 168 = 588
            // and the first row is visible, and shows beyond that.
            if (headerY - actionBarHeight >= scrollPosition && firstVisibleItem <= 0) {
                actionBarVisible = false;
                getSupportActionBar().hide();
            } else {
                getSupportActionBar().show();
                actionBarVisible = true;
            }
        }

        for(int i = 0; i <= listView.getLastVisiblePosition() - listView.getFirstVisiblePosition(); i++) {
            playVideoAt(view, i);
        }

        // end counts headers and the footer as items; lastVisibleEnd stops the same end from
        // triggering again on every scroll event.
        final int end = firstVisibleItem + visibleItemCount;
        if (lastVisibleEnd == end) {
            return;
        }
        lastVisibleEnd = end;
        if(end == totalItemCount) {
            if(nextPageUrl != null) {
                // The atomic flag plus the lock make sure only one page request starts when the
                // last row comes into view.
                synchronized(this) {
                    if (!loadingMore.get()) {
                        loadingMore.set(true);

                        // 커뮤니티의 더 불어오기
                        loadMoreArticles();
                    }
                }
            }
        }
    }

    /**
     * Last firstVisibleItem + visibleItemCount seen by onScroll.
     */
    private int lastVisibleEnd = 0;

    /**
     * Runs one second after the heart box tap. The adapter is refreshed on success and error, so
     * the row redraws with the state set in onArticleClicked; success saves heart_box_viewable and
     * shows a reward, an event page, or the empty box.
     */
    protected Handler heartBoxHandler = new Handler() {
        @Override public void handleMessage(Message msg) {
            if (CommunityActivity.this != null) {
                ApiResources.requestEvent(CommunityActivity.this, "heartbox",
                        new RobustListener(CommunityActivity.this) {
                            @Override public void onSuccess(JSONObject response) {
                                Util.closeProgress();
                                articleAdapter.notifyDataSetChanged();

                                if (response.optBoolean("success") && CommunityActivity.this != null) {
                                    if (response.optBoolean("viewable")) {
                                        Util.setPreference(CommunityActivity.this, "heart_box_viewable", true);
                                    } else {
                                        Util.setPreference(CommunityActivity.this, "heart_box_viewable", false);
                                    }

                                    final int heart = response.optInt("heart");
                                    if (heart != 0) {
                                        Util.showHeartBoxReward((CommunityActivity.this), String.valueOf(heart));
                                    } else {
                                        String eventUrl = response.optString("event_url");
                                        if (!eventUrl.equals("")) {
                                            Util.showEventDialog(CommunityActivity.this, eventUrl);
                                        } else {
                                            Util.showHeartBoxEmpty((CommunityActivity.this), false);
                                        }
                                    }
                                }
                            } },
                        new RobustErrorListener(CommunityActivity.this) {
                            @Override public void onErrorResponse(VolleyError error, String msg) {
                                Util.closeProgress();
                                articleAdapter.notifyDataSetChanged();
                                Toast.makeText(CommunityActivity.this, msg, Toast.LENGTH_SHORT).show();
                            } });
            }
        }
    };

    /**
     * Receives the local video_ready broadcast: the thumbnail of the playing row is hidden and its
     * player view shown, then the shutter state is logged.
     */
    private BroadcastReceiver videoReadyReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent)
        {
            if (playingPhotoView != null) {
                playingPhotoView.setVisibility(View.GONE);
                Util.log("*** hide thumbnail");
            }

            if (playerView != null) {
                playerView.setVisibility(View.VISIBLE);

                View shutterView = playerView.findViewById(R.id.exo_shutter);
                Util.log(">>>>> COMMU: shutter visibility: " + shutterView.getVisibility() + " alpha:" + shutterView.getAlpha());
            }
        }
    };

    /***
     * 깜짝 이벤트 팝업 노출
     * @param hearts
     */
    private void showSurpriseHeartDialog(String hearts) {
        // A translucent, dim-behind dialog centred on screen that can be closed only with its OK
        // button.
        surpriseDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount=0.7f;
        lp.gravity= Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        surpriseDialog.getWindow().setAttributes(lp);
        surpriseDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        surpriseDialog.setContentView(R.layout.dialog_surprise_heart);
        surpriseDialog.setCanceledOnTouchOutside(false);
        surpriseDialog.setCancelable(false);
        Button btn = (Button)surpriseDialog.findViewById(R.id.btn_ok);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                surpriseDialog.cancel();
            }
        });
        TextView textView = (TextView)surpriseDialog.findViewById(R.id.message);
        textView.setText(String.format(getString(R.string.msg_surprise_heart), hearts));

        // A transparent window background, so only the dialog layout is visible over the dimmed
        // screen.
        surpriseDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        surpriseDialog.show();
    }

    /**
     * True when at least one activity can resolve the intent; the YouTube paths use it before
     * starting the player.
     */
    private boolean canHandleIntent(Intent intent) {
        List<ResolveInfo> resolveInfo = getPackageManager().queryIntentActivities(intent, 0);
        if (resolveInfo == null || resolveInfo.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * 글 목록 클립보드 복사 이벤트 <br>
     *
     * @param parent AdapterView<?>
     * @param view View
     * @param position int
     * @param id long <br>
     * @return false
     **/
    @Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        // footer_id
        if (id >= 999999L) {
            // Ids at or above 999999 are lowered by one before being used as the adapter index.
            id = id - 1;
        }

        // id가 최소값 이하이면 처리하지 않음
        if (id < 0) {
            // Negative ids return without copying anything.
            return false;
        }

        // 게시글 내용 가져오기
        String content = articleAdapter.getItem((int) id).getContent();

        // Only non-empty content is copied as plain text; returning false leaves the long click
        // unconsumed.
        if (content != null && content.length() > 0) {
            ClipboardManager clipboard =
                    (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied text", content);

            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, R.string.copied_to_clipboard,Toast.LENGTH_SHORT).show();
        }

        return false;
    }

    /**
     * Looks up the stored account each call, so the result can be null when no user is logged in.
     */
    public IdolAccount getAccount() {
        return IdolAccount.getAccount(this);
    }
}
