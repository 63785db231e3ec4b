/*
 * Hosts the heart charging screen: a fragment area switched between two tabs, plus three buttons.
 * onCreate connects Tapjoy if it is not connected yet, then unregisterCurrentActivity attaches
 * click listeners and shows tab 1 (HeartPlusFragment2) by default. The NASWall button first asks
 * for phone-state and accounts permissions. Once they are granted, through the listener or through
 * onRequestPermissionsResult with request code 1, it calls NASWall.a and switches to tab 0
 * (HeartPlusFragment1). The Tapjoy button leaves the tabs alone and requests a placement.
 * onActivityResult forwards results to the fragment tagged "heartplus2".
 */
package net.ib.mn.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.view.View;

import com.exodus.myloveidol.R;
import com.nextapps.naswall.NASWall;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.fragment.BaseFragment;
import net.ib.mn.fragment.HeartPlusFragment1;
import net.ib.mn.fragment.HeartPlusFragment2;
import net.ib.mn.utils.PermissionHelper;
import net.ib.mn.utils.Util;

/**
 * 하트충전소 Activity
 */
public class HeartPlusActivity extends BaseActivity implements View.OnClickListener{
	private int initialTab = 1;
	/**
	 * 0 selects the NASWall tab (HeartPlusFragment1) and 1 the in-app tab (HeartPlusFragment2).
	 */
	private int selectedTab;
	/**
	 * Stays true until tab 0 is first shown, so only that first HeartPlusFragment1 gets the
	 * "first"=true argument.
	 */
	private boolean firstRun;

	private AppCompatButton inAppButton;
	private AppCompatButton naswallButton;
	private AppCompatButton tapjoyButton;

	public static Intent newIntent(Context context) {
		Intent intent = new Intent(context, HeartPlusActivity.class);
		return intent;
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initialTab = 1;
		setContentView(R.layout.activity_heartplus);

		inAppButton = (AppCompatButton)findViewById(R.id.btn_inapp);
		naswallButton = (AppCompatButton)findViewById(R.id.btn_naswall);
		tapjoyButton = (AppCompatButton)findViewById(R.id.btn_tapjoy);

		// Both free-charge buttons share one label and are told apart only by the " 1" and " 2"
		// suffix.
		naswallButton.setText(getString(R.string.btn_free_heart_charge) + " 1");
		tapjoyButton.setText(getString(R.string.btn_free_heart_charge) + " 2");
		
		getSupportActionBar().setTitle(R.string.title_heartchage);


		// The connect call is skipped when a session already exists. Success and failure both go
		// to the same Util handler, whichever way the attempt ends.
		if(!Tapjoy.isConnected()) {
			//Tapjoy
			Tapjoy.connect(this,
					"YOUR_TAPJOY_SDK_KEY",
					null,
					new TJConnectListener() {
						@Override
						public void onConnectSuccess() {
							Util.handleTapjoyConnection(HeartPlusActivity.this);
						}

						@Override
						public void onConnectFailure() {
							Util.handleTapjoyConnection(HeartPlusActivity.this);
						}
					});
			Tapjoy.setDebugEnabled(false);
			//Tapjoy END
		}

		// Must run after the three buttons are found above, because it attaches listeners to them
		// and calls showTab, which changes their state.
		unregisterCurrentActivity();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Tapjoy is told of the start after super.onStart, and of the stop before super.onStop, so
		// its calls sit inside the activity's visible period.
		Tapjoy.onActivityStart(this);
	}

	@Override
	protected void onStop() {
		Tapjoy.onActivityStop(this);
		super.onStop();
	}

	


    @Override
    protected void onResume() {
        super.onResume();
    }

	private void unregisterCurrentActivity() {
		firstRun = true;
		selectedTab = 1;
		inAppButton.setOnClickListener(this);
		naswallButton.setOnClickListener(this);
		tapjoyButton.setOnClickListener(this);

		naswallButton.setTextColor(ContextCompat.getColor(this,R.color.default_red));

		// default tab
		showTab(selectedTab);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, String[] permissions, final int[] grantResults) {
		// Code 1 matches the request made from the NASWall button in onClick. Both permissions
		// must be granted; with only one granted, the denial dialog is shown instead.
		if (requestCode == 1) {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
					&& ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
				// Same steps as onGranted in onClick: NASWall.a with false, then switch to tab 0.
				NASWall.a(HeartPlusActivity.this, false);

				selectedTab = 0;
				showTab(selectedTab);
			} else {
				Util.showDialog(this,
						getResources().getString(R.string.title_reward_charge),
						getResources().getString(R.string.deny_phone_state_permission),
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Util.closeDialog();
							}
						});
			}
		}
	}

    /**
     * Shows a progress indicator, sets the account email as the Tapjoy user ID and requests the
     * "android_HeartShop" placement. The indicator closes either in onContentReady, which shows
     * the content, or in onRequestFailure.
     */
    private void showTapjoyOffers() {
    	Util.showProgress(this);
		
		// Set the user ID for your app
		Tapjoy.setUserID(IdolAccount.getAccount(this).getEmail());

		// Create an placement for "android_HeartShop"
		TJPlacement p = new TJPlacement(this, "android_HeartShop",
				new TJPlacementListener() {

					@Override
					public void onRequestSuccess(TJPlacement placement) {
					}

					@Override
					public void onRequestFailure(TJPlacement p, TJError error) {
						Util.closeProgress();
						// A failed request ends the whole activity, not just the offer, after the
						// library's error message is appended to the string.
						showAlertAndFinish(getString(R.string.error_nextapps_error1)+"\n"+error.message);
					}

					@Override
					public void onContentReady(TJPlacement placement) {
						Util.closeProgress();
						placement.showContent();
					}

					@Override
					public void onContentShow(TJPlacement placement) {
					}

					@Override
					public void onContentDismiss(TJPlacement placement) {
					}

					@Override
					public void onPurchaseRequest(TJPlacement placement,
							TJActionRequest request, String productId) {
						// Purchase and reward requests are only logged; no hearts are granted in
						// this activity.
						Util.log("Tapjoy onPurchaseRequest:"+productId);
					}

					@Override
					public void onRewardRequest(TJPlacement placement,
							TJActionRequest request, String itemId, int quantity) {
						Util.log("Tapjoy onPurchaseRequest: itemId="+itemId+" quantity="+quantity);
					}

				});

		// Initiate a request to get content
		p.requestContent();
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_inapp:
				logUiEvent("button_press", "heartshop_inapp");
				selectedTab = 1;
				showTab(selectedTab);
				break;
			case R.id.btn_naswall:
				logUiEvent("button_press", "heartshop_naswall");

				// Request code 1 ties this request to onRequestPermissionsResult; a denial here
				// does nothing because onDenied is empty.
				PermissionHelper.requestPermissions2(HeartPlusActivity.this, null,
						new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS},
						new String[]{getString(R.string.permission_phone), getString(R.string.permission_contact)},
						1, new PermissionHelper.PermissionListener() {
							@Override
							public void onGranted() {
								NASWall.a(HeartPlusActivity.this, false);

								selectedTab = 0;
								showTab(selectedTab);
							}

							@Override
							public void onDenied() {

							}
						});

				break;
			case R.id.btn_tapjoy:
				logUiEvent("button_press", "heartshop_tapjoy");
				showTapjoyOffers();
				break;

		}
	}

	/**
	 * Each call puts a new fragment into ll_fragment, tagging tab 0 as "heartplus1" and any other
	 * tab as "heartplus2". commitAllowingStateLoss lets the switch run even from permission
	 * callbacks that arrive after state is saved. The change may then be lost if the activity is
	 * restored. Only the in-app and NASWall buttons have their selection and colors flipped;
	 * tapjoyButton is never touched.
	 */
	private void showTab(int tabIndex) {
		Fragment fragment = createFragment(tabIndex);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if(tabIndex == 0) {
			if(firstRun) {
				firstRun = false;
				Bundle bundle = new Bundle();
				bundle.putBoolean("first", true);
				fragment.setArguments(bundle);
			}
			ft.replace(R.id.ll_fragment, fragment, "heartplus1");
		} else {
			ft.replace(R.id.ll_fragment, fragment, "heartplus2");
		}
		ft.commitAllowingStateLoss();

		if(tabIndex == 0) {
			inAppButton.setSelected(false);
			naswallButton.setSelected(true);

			inAppButton.setTextColor(ContextCompat.getColor(this,R.color.text_unselected));
			naswallButton.setTextColor(ContextCompat.getColor(this,R.color.tab_on));
		} else {
			inAppButton.setSelected(true);
			naswallButton.setSelected(false);

			inAppButton.setTextColor(ContextCompat.getColor(this,R.color.tab_on));
			naswallButton.setTextColor(ContextCompat.getColor(this,R.color.text_unselected));
		}
	}

	/**
	 * 디폴트 프래그먼트 만들기
	 */
	private Fragment createFragment(int tabIndex) {
		// Only indices 0 and 1 build a fragment; any other value returns null, so callers pass
		// just 0 or 1.
		BaseFragment fragment = null;

		switch(tabIndex) {
			case 0:
				fragment = new HeartPlusFragment1();
				break;
			case 1:
				fragment = new HeartPlusFragment2();
				break;
		}

		return fragment;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Util.log("requestCode:" + requestCode + "   resultCode:" + resultCode);
		// Only the in-app tab's fragment receives results. While tab 0 is showing, the lookup
		// finds nothing and the result is just logged.
		BaseFragment fragment = (BaseFragment)getSupportFragmentManager().findFragmentByTag("heartplus2");
		if (fragment != null) {
			Util.log("fragment is not null!");
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

}
