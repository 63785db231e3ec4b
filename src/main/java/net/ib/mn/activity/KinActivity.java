/*
 * Board screen built on CommunityActivity with two tabs that choose which idol's articles are
 * listed, plus a header search box that sets a keyword. createIntent seeds the activity with an
 * IdolModel holding only a resource_uri, and with a row layout id. onCreate swaps the inherited
 * list header for kin_header, then wires the tab listener and the search controls. Both paths
 * first update the inherited keyword or idol fields and then call refreshArticles.
 */
package net.ib.mn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.exodus.myloveidol.R;
import com.google.gson.Gson;

import net.ib.mn.addon.IdolGson;
import net.ib.mn.model.IdolModel;
import net.ib.mn.utils.Util;

public class KinActivity extends CommunityActivity {
    private View headerView2;
    private Button searchButton;
    private EditText searchInput;
    private TabLayout tabLayout;

    /**
     * The idol extra is a Gson-built model with only resource_uri set. It is passed together with
     * res_id, the row layout used for this board.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, KinActivity.class);

        Gson gson = IdolGson.getInstance();
        intent.putExtra("idol", gson.fromJson("{\"resource_uri\": \"/api/v1/idols/99999/\"}", IdolModel.class));
        intent.putExtra("res_id", R.layout.kin_item);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_board);
        initViews(savedInstanceState);

        final Gson gson = IdolGson.getInstance();

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setBackgroundResource(R.drawable.ab_stacked_solid_annie);
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.accent));
        tabLayout.setTabTextColors(
                ContextCompat.getColor(this, R.color.tab_off),
                ContextCompat.getColor(this, R.color.tab_on)
        );
        tabLayout.setSelectedTabIndicatorHeight((int) Util.convertDpToPixel(this, 6));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.menu_menu_kin));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.menu_freeboard));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Clearing both the visible text and keyword before reloading keeps a search term
                // from carrying over into the other tab.
                searchInput.setText(null);
                keyword = null;

                // 99999 is kept when tab.getPosition() returns 0, and any other value switches to 99990. The
                // idol is rebuilt from resource_uri alone before reloading.
                int new_idol_id = 99999; // 지식iN 아이돌 아이디
                if (tab.getPosition() == 0) {// 지식 iN
                    logUiEvent("button_press", "menu_board_qna");
                } else {    // 자유 게시판
                    new_idol_id = 99990;
                    logUiEvent("button_press", "menu_board_free");
                }

                // The idol is replaced before refreshArticles runs, so the reload happens after
                // the new idol is set.
                idol = (IdolModel) gson.fromJson("{\"resource_uri\": \"/api/v1/idols/" + new_idol_id + "/\"}", IdolModel.class);
                refreshArticles();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        getSupportActionBar().setTitle(R.string.menu_board);

        if (getIntent().getBooleanExtra("hide_ui", false))
            setTheme(android.R.style.Theme_NoDisplay);

        // Removes the inherited headerView and adds kin_header in its place; that header provides
        // the search button and input wired below.
        listAdapter.removeHeader(headerView);
        headerView2 = LayoutInflater.from(this).inflate(R.layout.kin_header, null);
        listAdapter.addHeader(headerView2);

        searchButton = (Button) headerView2.findViewById(R.id.btn_search);
        searchInput = (EditText) headerView2.findViewById(R.id.search_input);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadAdRequest();
            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only IME_ACTION_SEARCH starts a search. Other actions return false, so the
                // default editor handling still runs.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        loadAdRequest();
                        return true;
                }
                return false;
            }
        });
    }

    // 탭으로 처리하므로 액션바 메뉴는 표시하지 않음
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return false;
    }

    /**
     * Hides the soft keyboard, then trims the input. Input made only of spaces sets keyword to
     * null, while " abc " becomes "abc".
     */
    private void loadAdRequest() {
        InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mInputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);

        String temp = searchInput.getText().toString().trim();
        if (temp.length() == 0) {
            keyword = null;
        } else {
            keyword = temp;
        }

        Util.showProgress(KinActivity.this);

        // keyword is assigned before this call, so the refresh runs with the new search term.
        refreshArticles();
    }
}
