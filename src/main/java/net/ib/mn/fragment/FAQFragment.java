/*
 * Shows the FAQ list fetched from the server, switching between the list and an empty view. The
 * views are looked up in onViewCreated and the adapter is attached in onActivityCreated. The
 * request runs in each onResume, which follows both, so the success callback finds the adapter and
 * views already set. An unsuccessful response or a network error only produces a toast.
 */
package net.ib.mn.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;
import com.google.gson.Gson;

import net.ib.mn.adapter.FAQAdapter;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.model.FAQModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FAQFragment extends BaseFragment {
	private ListView listView;
	private FAQAdapter adapter;
	private View emptyView;

	public static FAQFragment newInstance() {
		return new FAQFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_faq, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		listView = (ListView) view.findViewById(android.R.id.list);
		emptyView = view.findViewById(android.R.id.empty);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		adapter = new FAQAdapter(getActivity());
		listView.setAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Requested on every resume. Parsed items replace whatever the adapter already holds.
		ApiResources.getFaqs(getActivity(), new RobustListener(getBaseActivity()) {
					@Override
					public void onSuccess(JSONObject response) {
						if(response.optBoolean("success")) {
							try {
								// A missing "objects" array throws before the clear, so the items
								// already shown stay.
								JSONArray array = response.getJSONArray("objects");
								Gson gson = IdolGson.getInstance();

								// Clearing before adding keeps repeated resumes from duplicating
								// entries.
								adapter.clear();

								for (int i = 0; i < array.length(); i++) {
									adapter.add(gson.fromJson(array.getJSONObject(i).toString(), FAQModel.class));
								}

								adapter.notifyDataSetChanged();

								// Visibility is decided from the adapter count after filling, so
								// an empty array shows the empty view.
								if(adapter.getCount() > 0) {
									listView.setVisibility(View.VISIBLE);
									emptyView.setVisibility(View.GONE);
								} else {
									listView.setVisibility(View.GONE);
									emptyView.setVisibility(View.VISIBLE);
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}

						} else {
							// An unsuccessful response shows a message that ErrorControl builds
							// from the response and leaves the list unchanged.
							String message = ErrorControl.getErrorMessage(getActivity(), response);
							Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
						}
					}
				}, new RobustErrorListener(getBaseActivity()) {

					@Override
					public void onErrorResponse(VolleyError error, String message) {
						Toast.makeText(getActivity(), R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
						// The detailed message is shown only in debug builds, and users always get
						// the generic toast.
						if (Util.isDebug()) {
							FAQFragment.this.showError(message);
						}
					}
				}
		);
	}
}
