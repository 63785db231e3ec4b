/*
 * The group to list comes from the first idol passed in. loadIdols fetches all idols, keeps that
 * group's, moves the group entry to the front, and rebuilds selected from the initial choice. The
 * adapter shares the selected list, and onIdolClick toggles entries in it. The confirm button
 * returns that list.
 */
package net.ib.mn.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;

import net.ib.mn.adapter.ScheduleIdolAdapter;
import net.ib.mn.addon.IdolGson;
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
 * Picks the idols of a schedule among a group and its members. Opened with the idols chosen so
 * far (their group is the one listed); the result carries the new choice as "ids", an
 * ArrayList of IdolModel.
 */
public class ScheduleWriteIdolActivity extends BaseActivity implements ScheduleIdolAdapter.OnIdolClickListener {
	private ArrayList<IdolModel> initialIdols;
	/**
	 * The same list object is handed to ScheduleIdolAdapter. It is only ever changed in place, so
	 * both sides keep seeing one selection.
	 */
	private final ArrayList<IdolModel> selected = new ArrayList<>();
	private ScheduleIdolAdapter adapter;

	public static Intent createIntent(ScheduleWriteActivity context, ArrayList<IdolModel> idols) {
		Intent intent = new Intent(context, ScheduleWriteIdolActivity.class);
		intent.putExtra("idols", idols);
		return intent;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screens_schedule_idol);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.stats_idol);
		}

		initialIdols = (ArrayList<IdolModel>) getIntent().getSerializableExtra("idols");
		// With no extra the choice starts empty, and groupId in loadIdols becomes 0.
		if (initialIdols == null) {
			initialIdols = new ArrayList<>();
		}

		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setEmptyView(findViewById(R.id.empty));
		adapter = new ScheduleIdolAdapter(this, selected, this);
		listView.setAdapter(adapter);

		findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty choice is refused, so a result is only set when at least one idol is
				// chosen.
				if (selected.isEmpty()) {
					Toast.makeText(ScheduleWriteIdolActivity.this, R.string.screens_select_idol, Toast.LENGTH_SHORT).show();
					return;
				}
				Intent data = new Intent();
				data.putExtra("ids", selected);
				setResult(RESULT_OK, data);
				finish();
			}
		});

		loadIdols();
	}

	@Override
	public void onIdolClick(IdolModel model) {
		// Matches by id rather than by object, because the loaded idols are new objects. Clicking
		// the same idol twice adds it and then removes it.
		for (Iterator<IdolModel> it = selected.iterator(); it.hasNext(); ) {
			if (it.next().getId() == model.getId()) {
				it.remove();
				return;
			}
		}
		selected.add(model);
	}

	private void loadIdols() {
		// If the first passed idol belongs to group 12, only idols with group id 12 are kept. With
		// none passed, idols whose group id is 0 are kept.
		final int groupId = initialIdols.isEmpty() ? 0 : initialIdols.get(0).getGroup_id();
		Util.showProgress(this);
		ApiResources.getIdols(this, new RobustListener(this) {
			@Override
			public void onSuccess(JSONObject response) {
				Util.closeProgress();
				if (!response.optBoolean("success")) {
					Toast.makeText(ScheduleWriteIdolActivity.this,
							ErrorControl.getErrorMessage(ScheduleWriteIdolActivity.this, response), Toast.LENGTH_SHORT).show();
					return;
				}
				ArrayList<IdolModel> group = new ArrayList<>();
				Gson gson = IdolGson.createGson();
				try {
					JSONArray objects = response.getJSONArray("objects");
					for (int i = 0; i < objects.length(); i++) {
						IdolModel idol = gson.fromJson(objects.getJSONObject(i).toString(), IdolModel.class);
						if (idol.getGroup_id() == groupId) {
							group.add(idol);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The group itself (id = group id) comes first, then its members.
				for (int i = 0; i < group.size(); i++) {
					if (group.get(i).getId() == groupId) {
						group.add(0, group.remove(i));
						break;
					}
				}
				// Refilled with the loaded objects whose ids were chosen before, in group order.
				// Earlier choices outside this group are dropped.
				selected.clear();
				for (IdolModel idol : group) {
					for (IdolModel chosen : initialIdols) {
						if (chosen.getId() == idol.getId()) {
							selected.add(idol);
							break;
						}
					}
				}
				// The rows are replaced, not appended, so a reload does not duplicate idols.
				adapter.clear();
				adapter.addAll(group);
				adapter.notifyDataSetChanged();
			}
		}, new RobustErrorListener(this) {
			@Override
			public void onErrorResponse(VolleyError error, String errorMsg) {
				Util.closeProgress();
				Toast.makeText(ScheduleWriteIdolActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
