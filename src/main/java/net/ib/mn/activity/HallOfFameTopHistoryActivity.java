package net.ib.mn.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import net.ib.mn.adapter.HallTopAdapter;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.model.HallTopModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The top ranking of one past day in the hall of fame. Opened from a daily row with the type
 * ("S" persons, "G" groups), the day as shown ("yyyy.MM.dd") and as sent ("yyyy-MM-dd"), and the
 * category (null unless gen2).
 */
public class HallOfFameTopHistoryActivity extends BaseActivity {
	private String type;
	private String dateServer;
	private String category;
	private HallTopAdapter adapter;

	public static Intent createIntent(FragmentActivity context, String type, String date, String dateServer, String category) {
		Intent intent = new Intent(context, HallOfFameTopHistoryActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("date", date);
		intent.putExtra("date_server", dateServer);
		intent.putExtra("category", category);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screens_list);

		type = getIntent().getStringExtra("type");
		dateServer = getIntent().getStringExtra("date_server");
		category = getIntent().getStringExtra("category");

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(getIntent().getStringExtra("date"));
		}

		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setEmptyView(findViewById(R.id.empty));
		adapter = new HallTopAdapter(this, com.a.a.a.a(this).c());
		listView.setAdapter(adapter);

		loadTop();
	}

	private void loadTop() {
		Util.showProgress(this);
		ApiResources.getHofTop(this, type, category, dateServer, new RobustListener(this) {
			@Override
			public void onSuccess(JSONObject response) {
				Util.closeProgress();
				if (!response.optBoolean("success")) {
					Toast.makeText(HallOfFameTopHistoryActivity.this,
							ErrorControl.getErrorMessage(HallOfFameTopHistoryActivity.this, response),
							Toast.LENGTH_SHORT).show();
					return;
				}
				List<HallTopModel> items = new ArrayList<>();
				Gson gson = IdolGson.getInstance(true);
				try {
					JSONArray objects = response.getJSONArray("objects");
					for (int i = 0; i < objects.length(); i++) {
						items.add(gson.fromJson(objects.getJSONObject(i).toString(), HallTopModel.class));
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
				Toast.makeText(HallOfFameTopHistoryActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
