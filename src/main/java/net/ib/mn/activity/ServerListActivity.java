package net.ib.mn.activity;

import android.support.v7.app.ActionBar;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import net.ib.mn.addon.ArrayAdapter;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A screen that shows one list from the server (the gallery and the hall-of-fame histories): the
 * answer's objects, in the order the server lists them.
 */
public abstract class ServerListActivity<T> extends BaseActivity {

	/** Asks the server for the list. */
	protected abstract void load(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener);

	/** Shows the list under the title and loads it into the adapter as items of the given model. */
	protected void showList(String title, final ArrayAdapter<T> adapter, final Class<T> model) {
		setContentView(R.layout.activity_screens_list);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(title);
		}

		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setEmptyView(findViewById(R.id.empty));
		listView.setAdapter(adapter);

		Util.showProgress(this);
		load(new RobustListener(this) {
			@Override
			public void onSuccess(JSONObject response) {
				Util.closeProgress();
				if (!response.optBoolean("success")) {
					Toast.makeText(ServerListActivity.this,
							ErrorControl.getErrorMessage(ServerListActivity.this, response),
							Toast.LENGTH_SHORT).show();
					return;
				}
				List<T> items = new ArrayList<>();
				Gson gson = IdolGson.getInstance(true);
				try {
					JSONArray objects = response.getJSONArray("objects");
					for (int i = 0; i < objects.length(); i++) {
						items.add(gson.fromJson(objects.getJSONObject(i).toString(), model));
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
				Toast.makeText(ServerListActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
