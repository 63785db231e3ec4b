/*
 * Loads the user's coupons once, when the screen is created. The progress dialog opens before the
 * request and is closed first in both the success and the error callbacks. A good reply replaces
 * the adapter's rows with the parsed coupons and then updates two preferences that record the
 * coupons as seen. The nested Adapter renders each coupon, and picks a used mark, an expiry date
 * or nothing for the date line.
 */
package net.ib.mn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;
import com.google.gson.Gson;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.addon.ArrayAdapter;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.model.CouponModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's coupons: title, message, hearts and expiry of each, and whether it was used.
 */
public class MyCouponActivity extends BaseActivity {
	/**
	 * Created in onCreate before loadCoupons runs, so the callbacks can fill it.
	 */
	private Adapter adapter;

	public static Intent createIntent(MyInfoActivity context) {
		return new Intent(context, MyCouponActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screens_list);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.screens_title_coupon);
		}

		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setEmptyView(findViewById(R.id.empty));
		adapter = new Adapter(this);
		listView.setAdapter(adapter);

		loadCoupons();
	}

	private void loadCoupons() {
		// Closed on every path below, including a reply with "success": false.
		Util.showProgress(this);
		ApiResources.getCoupons(this, new RobustListener(this) {
			@Override
			public void onSuccess(JSONObject response) {
				Util.closeProgress();
				// A reply without "success": true is shown as an error with the server's own
				// message. The list keeps what it showed, and the preferences stay unchanged.
				if (!response.optBoolean("success")) {
					Toast.makeText(MyCouponActivity.this, ErrorControl.getErrorMessage(MyCouponActivity.this, response),
							Toast.LENGTH_SHORT).show();
					return;
				}
				List<CouponModel> coupons = new ArrayList<>();
				Gson gson = IdolGson.createGson();
				// A JSON error stops parsing at the bad entry. Coupons parsed before it are still
				// shown: with a bad third entry, the first two appear.
				try {
					JSONArray objects = response.getJSONArray("objects");
					for (int i = 0; i < objects.length(); i++) {
						coupons.add(gson.fromJson(objects.getJSONObject(i).toString(), CouponModel.class));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The rows are replaced rather than appended, so a reload does not duplicate
				// coupons.
				adapter.clear();
				adapter.addAll(coupons);
				adapter.notifyDataSetChanged();
				// The coupons are seen: MyInfoActivity shows its new-coupon mark again only when the count grows.
				IdolAccount account = IdolAccount.getAccount(MyCouponActivity.this);
				if (account != null && account.getUserModel() != null) {
					// Stores the count that Util.getMessageCount derives from the account's
					// message info for "C".
					Util.setPreference(MyCouponActivity.this, "message_coupon_count",
							Util.getMessageCount(MyCouponActivity.this, account.getUserModel().getMessage_info(), "C"));
				}
				// This flag is cleared even when no account or user model is available.
				Util.setPreference(MyCouponActivity.this, "message_new", false);
			}
		}, new RobustErrorListener(this) {
			@Override
			public void onErrorResponse(VolleyError error, String errorMsg) {
				Util.closeProgress();
				Toast.makeText(MyCouponActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private static class Adapter extends ArrayAdapter<CouponModel> {
		Adapter(Context context) {
			super(context, R.layout.item_screens_coupon);
		}

		@Override
		protected void bindView(View view, CouponModel coupon, int position) {
			((TextView) view.findViewById(R.id.title)).setText(coupon.getTitle());
			((TextView) view.findViewById(R.id.message)).setText(coupon.getMessage());
			((TextView) view.findViewById(R.id.heart)).setText(String.format(
					getContext().getString(R.string.screens_coupon_heart_format), coupon.getHeart()));
			TextView dateView = (TextView) view.findViewById(R.id.date);
			// Used takes precedence, so a used coupon that also has an expiry shows only the used
			// mark. With neither value set, the date line is cleared.
			if (coupon.getUsed_at() != null) {
				dateView.setText(R.string.screens_coupon_used);
			} else if (coupon.getExpired_at() != null) {
				// The expiry is formatted as a medium-length date in the device's default locale.
				dateView.setText(String.format(getContext().getString(R.string.screens_coupon_expiry_format),
						DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(coupon.getExpired_at())));
			} else {
				dateView.setText(null);
			}
		}
	}
}
