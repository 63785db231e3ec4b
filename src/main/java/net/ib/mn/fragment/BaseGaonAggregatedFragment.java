/*
 * Shows a ranked list of HallModel entries for one category, from a cached or freshly fetched
 * aggregated-result response. onViewCreated either shows the not-votable state or calls loadData.
 * loadData looks in ApiCacheManager under a key built from category, then either reuses that JSON
 * or requests it and caches successful responses. applyResult parses the data array, sorts it by
 * hearts, gives zero-based ranks with ties sharing a rank, and fills the adapter. Tapping a row
 * opens the history screen for that idol.
 */
package net.ib.mn.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import net.ib.mn.activity.GaonHistoryActivity;
import net.ib.mn.adapter.GaonAdapter;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.model.ConfigModel;
import net.ib.mn.model.HallModel;
import net.ib.mn.model.IdolModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.utils.ApiCacheManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 종합결과 페이지 기본 Fragment
 */
public class BaseGaonAggregatedFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	/**
	 * Passed to the request and appended to the cache key. A null category adds nothing, so it
	 * uses the bare "gaon_agg" key.
	 */
	protected String category;
	private Date startDate, endDate;
	private boolean votable;

	/**
	 * Holds the parsed entries of the latest result. loadData clears it before each load, and
	 * applyResult appends, sorts and ranks it before copying it into the adapter.
	 */
	private ArrayList<HallModel> hallModels = new ArrayList<>();
	private ListView listView;
	private View headerView;
	private View guideView;
	private GaonAdapter adapter;
	private TextView emptyText;

	private void loadData() {
		hallModels.clear();

		String cacheKey = "gaon_agg" + (category == null ? "" : category);

		JSONObject response = ApiCacheManager.getInstance().getCache(cacheKey);

		if (response == null) {
			// The event name "gaon2017" is passed here and again in onItemClick, so the two must
			// change together.
			ApiResources.getGaonAggregated(getActivity(), null, category, "gaon2017", new Response.Listener() {
				@Override
				public void onResponse(Object o) {
					handleResponse((JSONObject) o);
				}

				public void handleResponse(JSONObject response) {
					if (response != null && response.optBoolean("success")) {
						// 1시간 캐시
						ApiCacheManager.getInstance().putCache(cacheKey, response, 3600000L);
					}
					applyResult(response);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					emptyText.setText(R.string.failed_to_load);
					emptyText.setVisibility(View.VISIBLE);
				}
			});
		} else {
			applyResult(response);
		}
	}

	private void applyResult(JSONObject response) {
		try {
			// The adapter is cleared before the success check, so an unsuccessful response or a
			// later parse failure leaves the list empty.
			adapter.clear();

			if (response.optBoolean("success")) {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

				votable = response.optBoolean("votable");
				// Dates must match yyyy-MM-dd'T'HH:mm:ss with no zone. A missing value becomes "",
				// which throws ParseException and ends processing before any row is added.
				startDate = format.parse(response.optString("start_date"));
				endDate = format.parse(response.optString("end_date"));

				JSONArray array = response.getJSONArray("data");

				Gson gson = IdolGson.getInstance();

				for (int i = 0; i < array.length(); i++) {
					HallModel hallModel = gson.fromJson(array.getJSONObject(i).toString(), HallModel.class);
					hallModels.add(hallModel);
				}

				Collections.sort(hallModels, new Comparator<HallModel>() {
					@Override
					public int compare(HallModel o1, HallModel o2) {
						// 하트가 높은 순으로 정렬
						return o2.getHeart() - o1.getHeart();
					}
				});

				// 중복 순위 수정
				for (int i = 0; i < hallModels.size(); i++) {
					HallModel current = hallModels.get(i);

					// The order comes from hearts, but ties are judged by comparing the score of
					// adjacent entries. Ranks are zero-based indices and a tie skips numbers: four
					// entries where the second and third share a score get ranks 0, 1, 1, 3.
					if (i > 0 && hallModels.get(i - 1).getScore() == current.getScore()) {
						current.setRank(hallModels.get(i - 1).getRank());
					} else {
						current.setRank(i);
					}
				}

				adapter.addAll(hallModels);
				adapter.notifyDataSetChanged();
			}
		} catch (JSONException |ParseException e) {

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ranking_gaon2017, container, false);

		listView = (ListView) view.findViewById(android.R.id.list);
		// The header is added before setAdapter, which older ListView versions require. It takes
		// position 0, which onItemClick accounts for.
		headerView = LayoutInflater.from(getActivity()).inflate(R.layout.gaon_result_header, null);
		listView.addHeaderView(headerView);
		adapter = new GaonAdapter(getActivity(), ImageLoader.getInstance());
		listView.setAdapter(adapter);
		guideView = view.findViewById(R.id.gaon_guide);
		emptyText = (TextView) view.findViewById(R.id.text_empty);

		listView.setOnItemClickListener(this);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setupHeader(headerView, true, category);

		// A config votable of "B", in any case, skips loading entirely and shows the not-votable
		// state instead.
		if ("B".equalsIgnoreCase(ConfigModel.getInstance(getActivity()).votable)) {
			showNotVotable();
		} else {
			loadData();
		}
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
		if (position == 0) {
			// header
			return;
		}

		// Subtracts one to skip the header row, which maps the list position to an adapter index.
		IdolModel idol = adapter.getItem(position - 1).getIdol();

		Intent intent = GaonHistoryActivity.createIntent(getActivity(), idol);
		intent.putExtra("extra_gaon_category", category);
		intent.putExtra("extra_gaon_event", "gaon2017");
		startActivity(intent);
	}
}
