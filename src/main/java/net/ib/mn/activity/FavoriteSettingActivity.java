/*
 * Loads every idol, sorts them by hearts from most to least, then loads the user's favourites and
 * marks each idol as a favourite or as the account's most idol before filling the list. The two
 * loads run in that order because loadFavorites walks the idols list that loadIdols builds, and
 * one progress dialog spans both. Each tick reaches the server through onItemChecked: the most box
 * goes through updateMost, and other boxes through add or remove calls. favoriteIds keeps the
 * record id that each removal needs.
 */
package net.ib.mn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.adapter.FavoriteSettingAdapter;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.model.FavoriteModel;
import net.ib.mn.model.IdolModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.ApiCacheManager;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks the user's most idol and favourite idols from the whole idol list, in heart order. Each
 * tick is sent at once; a refused change puts the box back. The caller re-reads the most idol
 * when this screen closes.
 */
public class FavoriteSettingActivity extends BaseActivity implements FavoriteSettingAdapter.OnAdapterCheckedChangeListener {
	private FavoriteSettingAdapter adapter;
	/** Favourite record id per idol id, for removal. */
	private final Map<Integer, Integer> favoriteIds = new HashMap<>();
	/**
	 * Built by loadIdols and then read by loadFavorites and updateMost; it stays null until the
	 * idol load succeeds.
	 */
	private List<IdolModel> idols;

	public static Intent createIntent(Context context) {
		return new Intent(context, FavoriteSettingActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screens_list);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.screens_title_favorite_setting);
		}

		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setEmptyView(findViewById(R.id.empty));
		// The activity is passed twice: once as the context and once as the listener that receives
		// every tick as onItemChecked.
		adapter = new FavoriteSettingAdapter(this, this);
		listView.setAdapter(adapter);

		loadIdols();
	}

	/**
	 * Opens the progress dialog that loadFavorites closes on success; on a refused or failed idol
	 * load it is closed here and no favourites are fetched.
	 */
	private void loadIdols() {
		Util.showProgress(this);
		ApiResources.getIdols(this, new RobustListener(this) {
			@Override
			public void onSuccess(JSONObject response) {
				if (!response.optBoolean("success")) {
					Util.closeProgress();
					showError(response);
					return;
				}
				idols = new ArrayList<>();
				Gson gson = IdolGson.createGson();
				// A parse error ends the loop at the bad element; idols read before it are still
				// sorted and listed.
				try {
					JSONArray objects = response.getJSONArray("objects");
					for (int i = 0; i < objects.length(); i++) {
						IdolModel idol = gson.fromJson(objects.getJSONObject(i).toString(), IdolModel.class);
						idol.setLocalizedName(FavoriteSettingActivity.this);
						idols.add(idol);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The adapter takes the first row's hearts as the full bar.
				Collections.sort(idols, new Comparator<IdolModel>() {
					@Override
					public int compare(IdolModel a, IdolModel b) {
						// Descending order: with a at 10 hearts and b at 20, the result is
						// positive, so b comes first.
						return Long.compare(b.getHeart(), a.getHeart());
					}
				});
				// Started only after the idol list exists, since the favourite pass walks it.
				loadFavorites();
			}
		}, new RobustErrorListener(this) {
			@Override
			public void onErrorResponse(VolleyError error, String errorMsg) {
				Util.closeProgress();
				Toast.makeText(FavoriteSettingActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void loadFavorites() {
		ApiResources.getFavorites(this, null, new RobustListener(this) {
			@Override
			public void onSuccess(JSONObject response) {
				Util.closeProgress();
				// Cleared on every load, so ids from an earlier load are not kept.
				favoriteIds.clear();
				Gson gson = IdolGson.createGson();
				// A missing objects array counts as no favourites, so every idol ends up unticked.
				JSONArray objects = response.optJSONArray("objects");
				if (objects != null) {
					for (int i = 0; i < objects.length(); i++) {
						JSONObject obj = objects.optJSONObject(i);
						if (obj == null) continue;
						FavoriteModel favorite = gson.fromJson(obj.toString(), FavoriteModel.class);
						if (favorite.getIdol() != null) {
							// The key is the idol id and the value is the favourite record's own
							// id, taken from the outer object; removeFavorite needs that record
							// id.
							favoriteIds.put(favorite.getIdol().getId(), obj.optInt("id"));
						}
					}
				}
				IdolAccount account = IdolAccount.getAccount(FavoriteSettingActivity.this);
				// With no account, or no most idol, every idol's most flag becomes false.
				IdolModel most = account == null ? null : account.getMost();
				for (IdolModel idol : idols) {
					idol.setFavorite(favoriteIds.containsKey(idol.getId()));
					idol.setMost(most != null && most.getId() == idol.getId());
				}
				adapter.clear();
				adapter.addAll(idols);
				adapter.notifyDataSetChanged();
			}
		}, new RobustErrorListener(this) {
			@Override
			public void onErrorResponse(VolleyError error, String errorMsg) {
				Util.closeProgress();
				Toast.makeText(FavoriteSettingActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onItemChecked(final CompoundButton buttonView, final boolean isChecked, final IdolModel idol) {
		// Set on every tap before any reply arrives, so even a refused change returns RESULT_OK.
		setResult(RESULT_OK);
		ApiCacheManager.getInstance().invalidate("favorites/self");
		if (buttonView.getId() == R.id.btn_most) {
			// Unticking the most box sends null, which clears the most idol.
			updateMost(buttonView, isChecked ? idol : null);
		} else if (isChecked) {
			// Disabled until the reply, so this box cannot send a second request while one is
			// pending.
			buttonView.setEnabled(false);
			ApiResources.addFavorite(this, idol, new RobustListener(this) {
				@Override
				public void onSuccess(JSONObject response) {
					buttonView.setEnabled(true);
					// A reply with no success key counts as success here, and the new record id is
					// kept for a later removal.
					if (response.optBoolean("success", true)) {
						idol.setFavorite(true);
						favoriteIds.put(idol.getId(), response.optInt("id"));
					} else {
						buttonView.setChecked(false);
						showError(response);
					}
				}
			}, new FailureListener(buttonView, false));
		} else {
			Integer favoriteId = favoriteIds.get(idol.getId());
			// With no known record id, nothing is sent; only the local flag is cleared and the box
			// stays unticked.
			if (favoriteId == null) {
				idol.setFavorite(false);
				return;
			}
			buttonView.setEnabled(false);
			ApiResources.removeFavorite(this, favoriteId, new RobustListener(this) {
				@Override
				public void onSuccess(JSONObject response) {
					buttonView.setEnabled(true);
					if (response.optBoolean("success")) {
						idol.setFavorite(false);
						favoriteIds.remove(idol.getId());
					} else {
						buttonView.setChecked(true);
						showError(response);
					}
				}
			}, new FailureListener(buttonView, true));
		}
	}

	/**
	 * newMost is null when the most box was unticked.
	 */
	private void updateMost(final CompoundButton buttonView, final IdolModel newMost) {
		buttonView.setEnabled(false);
		// The box already shows its new state when this runs, so the !buttonView.isChecked()
		// passed to FailureListener below is the state before the tap.
		ApiResources.updateMost(this, newMost, new RobustListener(this) {
			@Override
			public void onSuccess(JSONObject response) {
				buttonView.setEnabled(true);
				IdolAccount account = IdolAccount.getAccount(FavoriteSettingActivity.this);
				// The account is changed and saved only when the server agreed and user info is
				// loaded; otherwise the box is flipped back to its state before the tap.
				if (response.optBoolean("success") && account != null && account.hasUserInfo()) {
					account.getUserModel().setMost(newMost);
					account.saveAccount(FavoriteSettingActivity.this);
					// Only one idol can be the most idol.
					for (IdolModel idol : idols) {
						idol.setMost(newMost != null && idol.getId() == newMost.getId());
					}
					adapter.notifyDataSetChanged();
					// The local copy is set first, so the list and the saved account change at
					// once; the user info is then requested again.
					account.fetchUserInfo(FavoriteSettingActivity.this, null);
				} else {
					buttonView.setChecked(!buttonView.isChecked());
					showError(response);
				}
			}
		}, new FailureListener(buttonView, !buttonView.isChecked()));
	}

	/**
	 * ErrorControl builds the message from the server's error response.
	 */
	private void showError(JSONObject response) {
		Toast.makeText(this, ErrorControl.getErrorMessage(this, response), Toast.LENGTH_SHORT).show();
	}

	/** Puts the box back to its state before the tap when the request fails. */
	private class FailureListener extends RobustErrorListener {
		private final CompoundButton buttonView;
		private final boolean previousState;

		FailureListener(CompoundButton buttonView, boolean previousState) {
			super(FavoriteSettingActivity.this);
			this.buttonView = buttonView;
			this.previousState = previousState;
		}

		@Override
		public void onErrorResponse(VolleyError error, String errorMsg) {
			// Re-enabled first, since the request that disabled the box has ended.
			buttonView.setEnabled(true);
			buttonView.setChecked(previousState);
			Toast.makeText(FavoriteSettingActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
		}
	}
}
