/*
 * Shows one idol's gallery list. The idol arrives in the intent, gives the screen its title and is
 * the key of the server request. ServerListActivity drives the rest: it calls load with its own
 * listeners and fills the GalleryAdapter with GalleryModel rows.
 */
package net.ib.mn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.volley.Response;
import com.idol.app.IdolApplication;

import net.ib.mn.adapter.GalleryAdapter;
import net.ib.mn.model.GalleryModel;
import net.ib.mn.model.IdolModel;
import net.ib.mn.remote.ApiResources;

import org.json.JSONObject;

/**
 * The ranking gallery of one idol: its daily ranks with the photo of each day, newest first, as
 * the server lists them.
 */
public class GalleryActivity extends ServerListActivity<GalleryModel> {
	private IdolModel idol;

	public static Intent createIntent(Context context, IdolModel idol) {
		Intent intent = new Intent(context, GalleryActivity.class);
		intent.putExtra("idol", idol);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Open this screen through createIntent. Without the "idol" extra, idol is null here and
		// the next line throws.
		idol = (IdolModel) getIntent().getSerializableExtra("idol");
		idol.setLocalizedName(this);
		showList(idol.getName(), new GalleryAdapter(this, IdolApplication.getInstance(this).getGlobalImageLoader()), GalleryModel.class);
	}

	@Override
	protected void load(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// The request is keyed by the idol read in onCreate.
		ApiResources.getGallery(this, idol, listener, errorListener);
	}
}
