package net.ib.mn.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.android.volley.Response;
import com.idol.app.IdolApplication;

import net.ib.mn.adapter.HallTopAdapter;
import net.ib.mn.model.HallTopModel;
import net.ib.mn.remote.ApiResources;

import org.json.JSONObject;

/**
 * The top ranking of one past day in the hall of fame. Opened from a daily row with the type
 * ("S" persons, "G" groups), the day as shown ("yyyy.MM.dd") and as sent ("yyyy-MM-dd"), and the
 * category (null unless gen2).
 */
public class HallOfFameTopHistoryActivity extends ServerListActivity<HallTopModel> {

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
		showList(getIntent().getStringExtra("date"), new HallTopAdapter(this, IdolApplication.getInstance(this).getGlobalImageLoader()), HallTopModel.class);
	}

	@Override
	protected void load(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		ApiResources.getHofTop(this, getIntent().getStringExtra("type"), getIntent().getStringExtra("category"),
				getIntent().getStringExtra("date_server"), listener, errorListener);
	}
}
