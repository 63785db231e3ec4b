/*
 * Shows the server's notice list. onCreate attaches an empty NoticeAdapter, then requests notices
 * through ApiResources.getNotices. A successful response is parsed with Gson into NoticeModel
 * items, and then either the list or the empty view is shown. Failed responses and network errors
 * only show toasts.
 */
package net.ib.mn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;
import com.google.gson.Gson;

import net.ib.mn.adapter.NoticeAdapter;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.model.NoticeModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeActivity extends BaseActivity {
	private ListView listView;
	private View emptyView;

	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context, NoticeActivity.class);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice);

		listView = (ListView) findViewById(android.R.id.list);
		emptyView = findViewById(android.R.id.empty);

		getSupportActionBar().setTitle(R.string.title_notice);

		final NoticeAdapter adapter = new NoticeAdapter(this);
		listView.setAdapter(adapter);

		// The adapter is filled only inside this callback, so this code changes neither view's
		// visibility until a response arrives.
		ApiResources.getNotices(this, new RobustListener(NoticeActivity.this) {
			@Override
			public void onSuccess(JSONObject response) {
				// A response whose "success" flag is not true goes to the else branch, where
				// ErrorControl turns it into a toast message.
				if (response.optBoolean("success")) {
					try {
						// If "objects" is missing or is not an array, getJSONArray throws and the
						// catch only logs it, so both views keep their current visibility.
						JSONArray objects = response.getJSONArray("objects");

						Gson gson = IdolGson.createGson();
						for (int i = 0; i < objects.length(); i++) {
							adapter.add(gson.fromJson(objects.getJSONObject(i).toString(), NoticeModel.class));
						}
						adapter.notifyDataSetChanged();

						// An empty "objects" array gives a count of zero, which hides the list and
						// shows the empty view.
						if (adapter.getCount() > 0) {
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
					String errorMsg = ErrorControl.getErrorMessage(NoticeActivity.this, response);
					Toast.makeText(NoticeActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
				}
			}
		}, new RobustErrorListener(this) {
			@Override
			public void onErrorResponse(VolleyError error, String errorMessage) {
				// 예외처리
				Toast.makeText(NoticeActivity.this, R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
				// The raw error text appears in an alert only on debug builds, while users see
				// just the generic toast.
				if(Util.isDebug()) {
					NoticeActivity.this.showAlert(errorMessage);
				}
			}
		});
	}
}
