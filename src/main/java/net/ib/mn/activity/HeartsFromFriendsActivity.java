/*
 * Shows a log of hearts received from friends. The "title" and "hearts" string extras fill the
 * action bar and the two header views. The rows come from getFriendHeartLog, whose "earn" array is
 * parsed into HeartsFriendsModel items. Both listeners end by choosing between the list and the
 * empty view and hiding the loading indicator.
 */
package net.ib.mn.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.adapter.HeartsFromFriendsAdapter;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.model.HeartsFriendsModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class HeartsFromFriendsActivity extends BaseActivity {

	private ListView listView;
	private View emptyView;
	private View loadingView;

	private HeartsFromFriendsAdapter adapter;

	private TextView friendView;
	private TextView heartsView;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The intent must carry extras: getExtras returns null when there are none, and the
		// getString calls below would then throw.
		Bundle bd = getIntent().getExtras();
		String title = bd.getString("title");
		String hearts = bd.getString("hearts");
		setContentView(R.layout.activity_hearts_from_friends);

		listView = (ListView)findViewById(android.R.id.list);

		emptyView = (View)findViewById(R.id.empty_view);
		loadingView = (View)findViewById(R.id.loading_view);
		friendView = (TextView)findViewById(R.id.friend);
		heartsView = (TextView)findViewById(R.id.hearts);


		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(title);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(false);

		// The same title string appears both in the action bar and in the friend header view.
		friendView.setText(title);
		heartsView.setText(hearts);

		adapter = new HeartsFromFriendsAdapter(this);
		listView.setAdapter(adapter);
		loadingView.setVisibility(View.VISIBLE);

		unregisterCurrentActivity();
	}

	private void unregisterCurrentActivity() {
		IdolAccount.getAccount(this);
		RobustListener listener = new RobustListener(this) {
			@Override
			public void onSuccess(JSONObject response) {
				// Clearing first means the rows reflect only this response.
				adapter.clear();
				JSONArray earnObject = response.optJSONArray("earn");

				Util.log("hearts tets > "+earnObject);

				// A missing "earn" array leaves the adapter empty, so the empty view is shown.
				// Unlike the vote ranking, every parsed entry is added with no filtering.
				if (earnObject != null) {
					Gson gson = IdolGson.createGson();
					Type type = new TypeToken<List<HeartsFriendsModel>>() {}.getType();
					List<HeartsFriendsModel> mResults = gson.fromJson(earnObject.toString(), type);

					for (HeartsFriendsModel model : mResults) {
							adapter.add(model);
					}
				}

				// Shared with the error listener: rows keep the list visible, and no rows show the
				// empty view.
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

				// The server message, when present, is appended straight after the failure text
				// with no separator.
				String errorMessage = getString(R.string.failed_to_load);
				if (!TextUtils.isEmpty(message)) {
					errorMessage += message;
				}
				Toast.makeText(HeartsFromFriendsActivity.this, errorMessage, Toast.LENGTH_SHORT).show();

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

		ApiResources.getFriendHeartLog(this,
				listener, errorListener);
	}
}
