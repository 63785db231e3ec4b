/*
 * Lists events fetched from the server. onCreate attaches an empty EventAdapter to the list, and a
 * single request then fills it by turning each JSON object in the response's objects array into an
 * EventModel with IdolGson. After loading, either the list or the empty view is shown, depending
 * on whether the adapter holds any item. A refusal from the server shows ErrorControl's message,
 * while a transport error shows a generic toast plus an optional alert.
 */
package net.ib.mn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;
import com.google.gson.Gson;

import net.ib.mn.adapter.EventAdapter;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.model.EventModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 이벤트 액티비티
 */
public class EventActivity extends BaseActivity {
    private ListView listView;
    private View emptyView;
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, EventActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);
        listView = (ListView) findViewById(android.R.id.list);
        emptyView = (View) findViewById(android.R.id.empty);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.title_event);


        // Final so the response listener can add items to the same adapter the list uses.
        final EventAdapter adapter = new EventAdapter(this);
        listView.setAdapter(adapter);

        ApiResources.getEventList(this, new RobustListener(this) {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.optBoolean("success")) {
                    try {
                        // A missing objects array or a malformed element throws JSONException.
                        // Items added before the failure stay in the adapter, but the notify and
                        // visibility steps below are skipped.
                        JSONArray objects = response.getJSONArray("objects");
                        Gson gson = IdolGson.createGson();
                        for (int i = 0; i < objects.length(); i++) {
                            JSONObject object = objects.getJSONObject(i);
                            EventModel event = gson.fromJson(object.toString(), EventModel.class);
                            adapter.add(event);
                        }
                        // Called once after all items are added, rather than once per item.
                        adapter.notifyDataSetChanged();
                        // An empty objects array leaves the count at 0, so the list is hidden and
                        // the empty view is shown.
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
                    String msg = ErrorControl.getErrorMessage(EventActivity.this, response);
                    Toast.makeText(EventActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            }
        }, new RobustErrorListener(this) {
            @Override
            public void onErrorResponse(VolleyError error, String msg) {
                Toast.makeText(EventActivity.this, R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
                if (Util.isErrorAlertEnabled()) {
                    showAlert(msg);
                }
            }
        });
    }
}
