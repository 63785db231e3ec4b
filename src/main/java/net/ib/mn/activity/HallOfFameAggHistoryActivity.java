package net.ib.mn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import net.ib.mn.adapter.HallAggHistoryAdapter;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.model.HallAggHistoryModel;
import net.ib.mn.model.IdolModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hall-of-fame history of one idol: each aggregated period it ranked in, with its rank,
 * score and votes, in the order the server lists them.
 */
public class HallOfFameAggHistoryActivity extends BaseActivity {
	private IdolModel idol;
	private HallAggHistoryAdapter adapter;

	public static Intent createIntent(Context context, IdolModel idol) {
		Intent intent = new Intent(context, HallOfFameAggHistoryActivity.class);
		intent.putExtra("idol", idol);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screens_list);

		idol = (IdolModel) getIntent().getSerializableExtra("idol");
		idol.setLocalizedName(this);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(idol.getName());
		}

		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setEmptyView(findViewById(R.id.empty));
		adapter = new HallAggHistoryAdapter(this, com.a.a.a.a(this).c());
		listView.setAdapter(adapter);

		loadHistory();
	}

	private void loadHistory() {
		Util.showProgress(this);
		ApiResources.getHofHistory(this, idol, new RobustListener(this) {
			@Override
			public void onSuccess(JSONObject response) {
				Util.closeProgress();
				if (!response.optBoolean("success")) {
					Toast.makeText(HallOfFameAggHistoryActivity.this, ErrorControl.getErrorMessage(HallOfFameAggHistoryActivity.this, response),
							Toast.LENGTH_SHORT).show();
					return;
				}
				List<HallAggHistoryModel> items = new ArrayList<>();
				Gson gson = IdolGson.getInstance(true);
				try {
					JSONArray objects = response.getJSONArray("objects");
					for (int i = 0; i < objects.length(); i++) {
						items.add(gson.fromJson(objects.getJSONObject(i).toString(), HallAggHistoryModel.class));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				adapter.clear();
				adapter.addAll(items);
				adapter.notifyDataSetChanged();
			}
		}, new RobustErrorListener(this) {
			@Override
			public void onErrorResponse(VolleyError error, String errorMsg) {
				Util.closeProgress();
				Toast.makeText(HallOfFameAggHistoryActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
