/*
 * Lists the top vote-givers in a ListView. onCreate wires the views and the adapter, shows the
 * loading view, then calls unregisterCurrentActivity, which requests the ranking through
 * ApiResources.getTotalTopRanker. The success callback parses the "ranks" object with Gson, keeps
 * users whose getLevelHeart is above zero, and hands the caller's own rank and account to the
 * adapter. Both callbacks then choose between the list and the empty view and hide the loading
 * view. Tapping a row opens ProfileDialogFragment for that UserModel.
 */
package net.ib.mn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.idol.app.IdolApplication;
import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Type;
import java.util.List;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.adapter.UserVotesTop300Adapter;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.dialog.ProfileDialogFragment;
import net.ib.mn.model.UserModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;

import org.json.JSONObject;

public class UserVotesTop300Activity extends BaseActivity {
    public static Intent createIntent(Context context) {
        return new Intent(context, UserVotesTop300Activity.class);
    }

    private UserVotesTop300Adapter adapter;
    private ListView listView;
    private View emptyView;
    private View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_heart_vote_ranking);

        listView = (ListView) findViewById(android.R.id.list);
        emptyView = findViewById(R.id.empty_view);
        loadingView = findViewById(R.id.loading_view);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.stats_votes_top300);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(false);

        // Rows load profile pictures through the image loader that the application object hands
        // out.
        ImageLoader imageLoader = IdolApplication.getInstance(this).getGlobalProfileImageLoader();
        adapter = new UserVotesTop300Adapter(this, imageLoader);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ProfileDialogFragment.newInstance((UserModel) adapter.getItem(position), "")
                        .show(getSupportFragmentManager(), "profile");
            }
        });

        listView.setAdapter(adapter);

        // Stays visible until one of the two callbacks in unregisterCurrentActivity hides it.
        loadingView.setVisibility(View.VISIBLE);

        unregisterCurrentActivity();
    }

    /**
     * Fetches the ranking once. Nothing here retries, so a failure leaves whatever the adapter
     * already holds.
     */
    private void unregisterCurrentActivity() {
        // Read before the request so the success callback can pass the account to the adapter
        // along with my_rank.
        final IdolAccount account = IdolAccount.getAccount(this);
        ApiResources.getTotalTopRanker(this,
                new RobustListener(this) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // Cleared first so a response replaces the earlier rows rather than adding
                        // to them.
                        adapter.clear();

                        JSONObject rankings = response.optJSONObject("ranks");//json 을 여기서 parsing 합니다
                        if (rankings != null) {
                            Gson gson = IdolGson.createGson();
                            // TypeToken captures the generic List<UserModel> type, which Gson
                            // needs to build typed elements from the "objects" array.
                            Type rankingsType = new TypeToken<List<UserModel>>() {}.getType();
                            List<UserModel> list = gson.fromJson(rankings.optJSONArray("objects").toString(), rankingsType);

                            for (UserModel user : list) {
                                // Users whose getLevelHeart is zero or below are dropped, so the
                                // list can show fewer rows than the server sent.
                                if (user.getLevelHeart() > 0) {
                                    adapter.add(user);
                                }
                            }
                            // optString gives "null" for a JSON null, which counts as no rank.
                            adapter.setAccountInfo(response.isNull("my_rank") ? "" : response.optString("my_rank"), account);
                        }

                        // An empty result, including a response with no "ranks" object, shows the
                        // empty view instead of the list.
                        if (adapter.getCount() > 0) {
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);

                            adapter.notifyDataSetChanged();
                        } else {
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }

                        loadingView.setVisibility(View.GONE);
                    }
                },
                new RobustErrorListener(this) {
                    @Override
                    public void onErrorResponse(VolleyError error, String msg) {
                        // Localized failure text, with the listener's detail message appended
                        // directly when one is given.
                        String errorMsg = getString(R.string.failed_to_get_vote_ranking);

                        if(TextUtils.isEmpty(msg) == false) {
                            errorMsg += msg;
                        }
                        Toast.makeText(UserVotesTop300Activity.this,
                                errorMsg, Toast.LENGTH_SHORT).show();

                        // Same visibility choice as on success, so rows left from an earlier load
                        // stay on screen after a failed request.
                        if (adapter.getCount() > 0) {
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);

                            adapter.notifyDataSetChanged();
                        } else {
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }

                        loadingView.setVisibility(View.GONE);
                    }
                });
    }
}
