/*
 * Lists the users ranked by hearts voted for one idol, which arrives as the serializable "idol"
 * extra built by newIntent. onCreate sets up the views and VoteRankingAdater and shows the loading
 * view, then unregisterCurrentActivity requests getRankedUser for that idol's id. The success
 * listener rebuilds the rows from the response. Both listeners then choose between the list and
 * the empty view and hide the loading view. Tapping a row opens a profile dialog for that user.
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

import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.idol.app.IdolApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Type;
import java.util.List;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.adapter.VoteRankingAdater;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.dialog.ProfileDialogFragment;
import net.ib.mn.model.IdolModel;
import net.ib.mn.model.UserModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;

import org.json.JSONObject;

public class HeartVoteRankingActivty extends BaseActivity  {

	public static Intent newIntent(Context context, IdolModel idol) {
		Intent intent = new Intent(context, HeartVoteRankingActivty.class);
		intent.putExtra("idol", idol);
		return intent;
	}


	private ListView listView;
	private View emptyView;
	private View loadingView;

	private IdolModel idol;
	private VoteRankingAdater adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_heart_vote_ranking);
		
		listView = (ListView)findViewById(android.R.id.list);

		emptyView = (View)findViewById(R.id.empty_view);
		loadingView = (View)findViewById(R.id.loading_view);

		idol = (IdolModel)getIntent().getSerializableExtra("idol");

		ActionBar actionBar = getSupportActionBar();
		// The format string is split on "%s" and the text after the first placeholder becomes the
		// title; for "%s ranking", that is " ranking". The format needs text after "%s", or index
		// 1 does not exist.
		setTitleView(idol, getString(R.string.title_heart_vote_ranking__format).split("%s")[1]);

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(false);
		
		ImageLoader imageLoader = IdolApplication.getInstance(this).getGlobalProfileImageLoader();
		adapter = new VoteRankingAdater(this, imageLoader);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Rows are cast to UserModel and passed with an empty second argument to the
				// profile dialog.
				ProfileDialogFragment.newInstance((UserModel)adapter.getItem(position), "").show(getSupportFragmentManager(), "profile");
			}
		});
		listView.setAdapter(adapter);
		loadingView.setVisibility(View.VISIBLE);
		unregisterCurrentActivity();
	}

	private void unregisterCurrentActivity() {
		final IdolAccount account = IdolAccount.getAccount(this);

		RobustListener listener = new RobustListener(this) {
			@Override
			public void onSuccess(JSONObject response) {
				// Clearing first makes each response replace the rows instead of adding to them.
				adapter.clear();
				JSONObject rankObject = response.optJSONObject("ranks");
				if (rankObject != null) {
					Gson gson = IdolGson.createGson();
					Type type = new TypeToken<List<UserModel>>() {}.getType();
					// Relies on "objects" existing inside "ranks"; optJSONArray gives null when it
					// is absent, and toString on that would throw.
					List<UserModel> mResults = gson.fromJson(rankObject.optJSONArray("objects").toString(), type);

					for (UserModel model : mResults) {
						// Users whose level hearts are 0 or less are dropped, so a user with 0
						// never appears in the list.
						if (model.getLevelHeart() > 0) {
							adapter.add(model);
						}
					}

					if (IdolAccount.getAccount(HeartVoteRankingActivty.this) != null) {
						// optString gives "" when the key is missing, and a server null can arrive
						// as the text "null", so both are treated as no rank. Without a rank,
						// account info is set with an empty rank only when account.getMost() has
						// this idol's id.
						String myRanking = response.optString("my_rank");
						if (myRanking != null && !myRanking.equals("null")
								&& !TextUtils.isEmpty(myRanking)) {
							adapter.setAccountInfo(myRanking, IdolAccount.getAccount(HeartVoteRankingActivty.this));
						} else if (account.getMost() != null && account.getMost().getId() == idol.getId()) {
							adapter.setAccountInfo("", IdolAccount.getAccount(HeartVoteRankingActivty.this));
						}
					}
				}


				// With no rows left after filtering, the empty view replaces the list; either way
				// the loading view is hidden last.
				if(adapter.getCount() > 0) {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
				} else {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
				loadingView.setVisibility(View.GONE);
			}
		};

		RobustErrorListener errorListener = new RobustErrorListener(this) {
			@Override
			public void onErrorResponse(VolleyError error, String message) {

				// The server message is appended with no separator, and any rows already in the
				// adapter stay visible.
				String errorMessage = getString(R.string.failed_to_get_vote_ranking);
				if (!TextUtils.isEmpty(message)) {
					errorMessage += message;
				}
				Toast.makeText(HeartVoteRankingActivty.this, errorMessage, Toast.LENGTH_SHORT).show();

				if(adapter.getCount() > 0) {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
				} else {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
				loadingView.setVisibility(View.GONE);
			}
		};

		ApiResources.getRankedUser(this, String.valueOf(idol.getId()),
				listener, errorListener);
	}
}
