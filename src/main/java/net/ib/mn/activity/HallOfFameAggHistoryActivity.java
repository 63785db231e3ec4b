/*
 * Shows one idol's hall-of-fame history list. The idol comes from the intent, names the screen and
 * keys the request. ServerListActivity calls load with its listeners and fills the
 * HallAggHistoryAdapter with HallAggHistoryModel rows parsed from the reply.
 */
package net.ib.mn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.volley.Response;
import com.idol.app.IdolApplication;

import net.ib.mn.adapter.HallAggHistoryAdapter;
import net.ib.mn.model.HallAggHistoryModel;
import net.ib.mn.model.IdolModel;
import net.ib.mn.remote.ApiResources;

import org.json.JSONObject;

/**
 * The hall-of-fame history of one idol: each aggregated period it ranked in, with its rank,
 * score and votes, in the order the server lists them.
 */
public class HallOfFameAggHistoryActivity extends ServerListActivity<HallAggHistoryModel> {
	private IdolModel idol;

	public static Intent createIntent(Context context, IdolModel idol) {
		Intent intent = new Intent(context, HallOfFameAggHistoryActivity.class);
		intent.putExtra("idol", idol);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Open this screen through createIntent. Without the "idol" extra, idol is null here and
		// setLocalizedName throws.
		idol = (IdolModel) getIntent().getSerializableExtra("idol");
		idol.setLocalizedName(this);
		showList(idol.getName(), new HallAggHistoryAdapter(this, IdolApplication.getInstance(this).getGlobalImageLoader()), HallAggHistoryModel.class);
	}

	@Override
	protected void load(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// The history is requested for the idol read in onCreate.
		ApiResources.getHofHistory(this, idol, listener, errorListener);
	}
}
