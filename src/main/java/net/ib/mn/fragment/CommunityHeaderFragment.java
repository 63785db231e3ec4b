/*
 * Shows the header of an idol's community screen and the idol's profile dialog. The idol comes
 * from the hosting CommunityActivity and fills the name, group, anniversary badge, angel and fairy
 * border and profile photo. onCreate builds the image loader options that onViewCreated and
 * showIdolDialog use. onResume registers a local broadcast receiver and, 200 ms later, calls
 * playHeaderVideo for the three header slots; onPause unregisters the receiver and resets the
 * slots. Tapping the header opens the profile dialog, where most-favored and favorite changes are
 * applied to the checkboxes and account first and rolled back when the server refuses.
 */
package net.ib.mn.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.idol.app.IdolApplication;
import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;
import com.felipecsl.gifimageview.library.GifImageView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.activity.CommunityActivity;
import net.ib.mn.activity.GalleryActivity;
import net.ib.mn.activity.HallOfFameAggHistoryActivity;
import net.ib.mn.activity.HeartVoteRankingActivty;
import net.ib.mn.activity.LguplusActivity;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.model.ConfigModel;
import net.ib.mn.model.IdolModel;
import net.ib.mn.model.ItemShopModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.ApiCacheManager;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityHeaderFragment extends BaseFragment
		implements View.OnClickListener {
	/**
	 * Idol shown by the header, taken from the hosting activity in onViewCreated; the dialog's
	 * most and favorite callbacks update it.
	 */
	private IdolModel idol;
	/**
	 * Shared application image loader, set in onCreate before any view code reads it.
	 */
	private ImageLoader imageLoader;
	/**
	 * Display options for both profile photos: memory and disk caching, with one default drawable
	 * while empty, loading or failed.
	 */
	private DisplayImageOptions displayOptions;
	private RelativeLayout headerBar;
	private ImageView backButton;
	private ImageView photo;
	private ImageView photoBorder;
	private TextView nameView;
	private TextView groupView;
	private LinearLayout anniversaryLayout;
	private LinearLayout anniversaryDaysLayout;
	private ImageView anniversaryIcon;
	private TextView anniversaryDays;
	private View profileView;
	private ImageView moreButton;

	/**
	 * Profile dialog most recently built by showIdolDialog; each menu entry dismisses it before
	 * leaving.
	 */
	private Dialog dialog;
	/**
	 * Item level read from the config response, shown in the first burning day guide text.
	 */
	private int itemLevel;
	/**
	 * Date picked in the burning day spinner, in yyyy-MM-dd form, sent when the purchase is
	 * confirmed.
	 */
	private String selectedDate;

	/**
	 * Last image URL loaded into each of the three header slots, indexed 0 to 2, so onViewCreated
	 * reloads a slot only when its URL changed; onResume passes these URLs to playHeaderVideo.
	 */
	private String[] imageUrls = new String[3];

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_community_header, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The cast means this fragment only works inside CommunityActivity; any other host throws
		// ClassCastException here.
		idol = ((CommunityActivity) getActivity()).unregisterCurrentActivity();

		GifImageView photo1 = (GifImageView) view.findViewById(R.id.photo1);
		// A slot is loaded when it has no URL yet or the idol's URL differs from the stored one;
		// an unchanged URL skips the load, so returning to the screen does not fetch the same
		// image again.
		if (imageUrls[0] == null || !imageUrls[0].equals(idol.getImageUrl())) {
			imageUrls[0] = idol.getImageUrl();
			Util.loadImage(getActivity(), imageLoader, imageUrls[0], photo1);
		}
		GifImageView photo2 = (GifImageView) view.findViewById(R.id.photo2);
		if (imageUrls[1] == null || !imageUrls[1].equals(idol.getImageUrl2())) {
			imageUrls[1] = idol.getImageUrl2();
			Util.loadImage(getActivity(), imageLoader, imageUrls[1], photo2);
		}
		GifImageView photo3 = (GifImageView) view.findViewById(R.id.photo3);
		if (imageUrls[2] == null || !imageUrls[2].equals(idol.getImageUrl3())) {
			imageUrls[2] = idol.getImageUrl3();
			Util.loadImage(getActivity(), imageLoader, imageUrls[2], photo3);
		}

		// The three slots are reset each time the view is created, just as onPause resets them.
		resetPhoto(firstPhoto);
		resetPhoto(secondPhoto);
		resetPhoto(thirdPhoto);

		headerBar = (RelativeLayout) view.findViewById(R.id.header_bar);
		backButton = (ImageView) view.findViewById(R.id.btn_back);
		anniversaryLayout = (LinearLayout) view.findViewById(R.id.ll_anniversary);
		anniversaryDaysLayout = (LinearLayout) view.findViewById(R.id.ll_anniversary_with_days);
		anniversaryIcon = (ImageView) view.findViewById(R.id.anniversary);
		anniversaryDays = (TextView) view.findViewById(R.id.anniversary_days);
		nameView = (TextView) view.findViewById(R.id.name);
		photo = (ImageView) view.findViewById(R.id.photo);
		photoBorder = (ImageView) view.findViewById(R.id.photo_border);
		groupView = (TextView) view.findViewById(R.id.group);
		profileView = (View) view.findViewById(R.id.profile);
		moreButton = (ImageView) view.findViewById(R.id.more);

		if (idol != null) {
			idol.setLocalizedName(getContext());
			// Type "S" names hold a group suffix after the first underscore, so "A_B_C" shows "A"
			// as the name and "B_C" as the group.
			if (idol.getType().equalsIgnoreCase("S")) {
				nameView.setText(idol.getName().split("_")[0]);
				groupView.setVisibility(View.VISIBLE);
				// With no underscore the group line is hidden, so a solo name is not repeated as
				// its own group.
				if (idol.getName().contains("_")) {
					groupView.setText(idol.getName().substring(idol.getName().indexOf("_") + 1));
				} else {
					groupView.setVisibility(View.GONE);
				}
			} else {
				nameView.setText(idol.getName());
				groupView.setVisibility(View.GONE);
			}

			// Only one of the two anniversary layouts is ever visible; the matches ignore case, so
			// "y" and "Y" behave the same.
			if (idol.getAnniversary().equalsIgnoreCase("Y")) { // 생일
				anniversaryDaysLayout.setVisibility(View.GONE);
				anniversaryLayout.setVisibility(View.VISIBLE);
				anniversaryIcon.setBackgroundResource(R.drawable.icon_anniversary_birthday);
			} else if (idol.getAnniversary().equalsIgnoreCase("D")) {
				// Type "D" shows the day count followed by the day label, for example "100" plus
				// the label; an empty count hides both layouts.
				if (idol.getAnniversaryDays().equals("")) {
					anniversaryLayout.setVisibility(View.GONE);
					anniversaryDaysLayout.setVisibility(View.GONE);
				} else {
					anniversaryLayout.setVisibility(View.GONE);
					anniversaryDaysLayout.setVisibility(View.VISIBLE);
					anniversaryDays.setText(idol.getAnniversaryDays() + getActivity().
							getString(R.string.lable_day));
				}
			} else if (idol.getAnniversary().equalsIgnoreCase("B")) {
				anniversaryDaysLayout.setVisibility(View.GONE);
				anniversaryLayout.setVisibility(View.VISIBLE);
				anniversaryIcon.setBackgroundResource(R.drawable.icon_anniversary_allinday);
			} else { // 공백
				anniversaryLayout.setVisibility(View.GONE);
				anniversaryDaysLayout.setVisibility(View.GONE);
			}

			// 천사 요정 상태 표시
			if (idol.getFairyCount() >= 1 && idol.getAngelCount() >= 1) {
				// Both counts at least 1 picks the combined border; otherwise angel, then fairy,
				// then the off border.
				photoBorder.setImageResource(R.drawable.profile_round_angel_fairy);
			} else if (idol.getAngelCount() >= 1) {
				photoBorder.setImageResource(R.drawable.profile_round_angel);
			} else if (idol.getFairyCount() >= 1) {
				photoBorder.setImageResource(R.drawable.profile_round_fairy);
			} else {
				photoBorder.setImageResource(R.drawable.profile_round_off);
			}

			// The view tag holds the URL last requested for this view, so the same URL is not
			// requested twice.
			String imageUrl = (String) photo.getTag();
			if (imageUrl == null || !imageUrl.equals(idol.getImageUrl())) {
				photo.setTag(idol.getImageUrl());
				ImageViewAware photoAware = new ImageViewAware(photo, false);
				imageLoader.displayImage(idol.getImageUrl(), photoAware, displayOptions);
			}
			// Raising the profile, then the header bar, keeps both drawn above the header images
			// that share their parent.
			profileView.bringToFront();
		}

		headerBar.bringToFront();

		// Name, group, profile and more all lead to the same dialog; see onClick.
		nameView.setOnClickListener(this);
		groupView.setOnClickListener(this);
		profileView.setOnClickListener(this);
		backButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
	}

	/**
	 * Listens for the actions registered in onResume; the "index" extra picks the header slot, 0
	 * to 2.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts that arrive while isActive is false are ignored.
			if (!isActive) return;
			// A missing "index" extra counts as slot 0.
			int idx = intent.getIntExtra("index",0);
			// When the slot's photo view exists and isPhotoReady accepts it, the still image with
			// the matching id in the same parent is hidden and that view is shown in its place.
			if(idx==0 && firstPhoto!=null && isPhotoReady(firstPhoto)){
				ViewGroup p = (ViewGroup) firstPhoto.getParent();
				p.findViewById(R.id.photo1).setVisibility(View.INVISIBLE);
				firstPhoto.setVisibility(View.VISIBLE);
			} else if(idx==1 && secondPhoto!=null && isPhotoReady(secondPhoto)){
				ViewGroup p = (ViewGroup) secondPhoto.getParent();
				p.findViewById(R.id.photo2).setVisibility(View.INVISIBLE);
				secondPhoto.setVisibility(View.VISIBLE);
			} else if(idx==2 && thirdPhoto!=null && isPhotoReady(thirdPhoto)){
				ViewGroup p = (ViewGroup) thirdPhoto.getParent();
				p.findViewById(R.id.photo3).setVisibility(View.INVISIBLE);
				thirdPhoto.setVisibility(View.VISIBLE);
			}

		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		imageLoader = IdolApplication.getInstance(getActivity()).getGlobalImageLoader();
		// Built here because onCreate runs before onViewCreated, which needs these options for the
		// profile photo.
		displayOptions = new DisplayImageOptions.Builder()
				.cacheOnDisk(true)
				.cacheInMemory(true)
				.showImageForEmptyUri(R.drawable.menu_profile_default2)
				.showImageOnLoading(R.drawable.menu_profile_default2)
				.showImageOnFail(R.drawable.menu_profile_default2)
				.build();

	}

	@Override
	public void onPause() {
		super.onPause();

		Util.logDebug("CommunityHeaderFragment onPause");
		// Pairs with the registration in onResume, so no broadcast reaches the fragment while it
		// is paused.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);

		// Resets all three header slots, which onViewCreated also does.
		resetPhoto(firstPhoto);
		resetPhoto(secondPhoto);
		resetPhoto(thirdPhoto);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				// Back closes the whole hosting activity, not just this fragment.
				getActivity().finish();
				break;
			// These four ids fall through to one case, so each of them opens the profile dialog
			// for the current idol.
			case R.id.name:
			case R.id.group:
			case R.id.profile:
			case R.id.more:
				showIdolDialog(getActivity(), idol);
				break;
			default:
				break;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Util.logDebug("CommunityHeaderFragment onStop");
	}

	@Override
	public void onResume() {
		super.onResume();
		Util.logDebug("CommunityHeaderFragment onResume");

		// The receiver is registered for "refresh" and then with "start_rendering" added, so it
		// hears both actions until onPause unregisters it.
		IntentFilter intent = new IntentFilter();
		intent.addAction("refresh");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, intent);
		intent.addAction("start_rendering");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, intent);
		// Video starts 200 ms after resume, using the URLs stored in imageUrls for slots 0, 1 and
		// 2.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// getView() returns null once the view is destroyed, so a resume that ends within
				// the delay throws NullPointerException here, which is caught and ignored.
				try {
					playHeaderVideo(0,
							(PlayerView) getView().findViewById(R.id.header_playerview1),
							(ImageView) getView().findViewById(R.id.photo1),
							imageUrls[0]);
					playHeaderVideo(1,
							(PlayerView) getView().findViewById(R.id.header_playerview2),
							(ImageView) getView().findViewById(R.id.photo2),
							imageUrls[1]);
					playHeaderVideo(2,
							(PlayerView) getView().findViewById(R.id.header_playerview3),
							(ImageView) getView().findViewById(R.id.photo3),
							imageUrls[2]);
				} catch (NullPointerException e) {
				}
			}
		}, 200);

	}

	/**
	 * Sets the account's most-favored idol to idolModel, or clears it when idolModel is null, then
	 * syncs with the server; mostBox is the dialog checkbox, flipped back if the change fails.
	 */
	private void updateMostIdol(final IdolModel idolModel, final CheckBox mostBox) {


		final IdolAccount account = IdolAccount.getAccount(getActivity());
		// A JSON round trip makes an independent copy of the previous most idol, so the local
		// change below cannot alter what a rollback restores.
		String previous = IdolGson.createGson().toJson(account.getMost());

		final IdolModel originalMost = IdolGson.createGson().fromJson(previous, IdolModel.class);
		// The local account is changed and saved before the request, so the UI reflects the choice
		// at once.
		account.getUserModel().setMost(idolModel);

		account.saveAccount(getActivity());

		// RESULT_FIRST_USER tells the activity that started this screen that the most idol
		// changed.
		getActivity().setResult(Activity.RESULT_FIRST_USER);
		// Drops the cached favorites list so the next read fetches it again.
		ApiCacheManager.getInstance().invalidate("favorites/self");
				ApiResources.updateMost(getActivity(),
					idolModel, new RobustListener(getListenerContext()) {
						@Override
						public void onSuccess(JSONObject response) {
							// The change is kept only when the response reports success and the
							// account still holds user info; otherwise the else branch rolls it
							// back.
							if (response.optBoolean("success") && account != null &&
									account.hasUserInfo()) {
								// This updates the fragment's idol field, not idolModel, so
								// clearing still works when idolModel is null.
								if (idolModel != null) {
									account.getUserModel().setMost(idolModel);
									idol.setMost(true);
									((CommunityActivity) getActivity()).setIdolTalkTabVisible(true);
								} else {
									account.getUserModel().setMost(null);
									idol.setMost(false);
									((CommunityActivity) getActivity()).setIdolTalkTabVisible(false);
									// Clearing the most idol also turns off the saved "lockscreen"
									// flag.
									Util.saveBoolean(getActivity(), "lockscreen", false);

								}
								// After saving, the full account is fetched from the server one
								// second later.
								account.saveAccount(getActivity());

								//*************************************************************
								// 중요 : 계정 정보도 갱신한다.
								//*************************************************************
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										account.fetchUserInfo(getActivity(), null);
									}
								}, 1000);
							} else {
								// Restores the copy taken before the request and saves it, undoing
								// the optimistic change.
								IdolAccount account = IdolAccount.getAccount(getActivity());
								account.getUserModel().setMost(originalMost);
								account.saveAccount(getActivity());

								// The user's click already toggled the box, so inverting it
								// returns the box to its state before the tap.
								mostBox.setChecked(!mostBox.isChecked());

								String errorMsg
										= ErrorControl.getErrorMessage(getActivity(), response);
								Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
							}
						}
					}, new RobustErrorListener(getActivity()) {

						@Override
						public void onErrorResponse(VolleyError error, String message) {
							// Network failure does the same rollback as a refused response, with a
							// generic toast and the raw message only in debug builds.
							IdolAccount account = IdolAccount.getAccount(getActivity());
							account.getUserModel().setMost(originalMost);
							account.saveAccount(getActivity());

							mostBox.setChecked(!mostBox.isChecked());

							Toast.makeText(getActivity(), R.string.error_abnormal_exception,
									Toast.LENGTH_SHORT).show();
							if (Util.isDebug()) {
								showError(message);
							}
						}
					});
	}

	/**
	 * 스타 정보 다이얼로그를 보여준다
	 */
	public void showIdolDialog(final Context context, final IdolModel idol) {
		// The context parameter themes the dialog, and the idol parameter hides the field of the
		// same name inside this method and its listeners.
		dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);

		// Centers the dialog at its content size and dims the screen behind it to 70 percent.
		LayoutParams lp = new LayoutParams();
		lp.flags = LayoutParams.FLAG_DIM_BEHIND;
		lp.dimAmount = 0.7f;
		lp.gravity = Gravity.CENTER;

		dialog.getWindow().setAttributes(lp);
		dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		dialog.setContentView(R.layout.dialog_community);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);

		ImageView photo = (ImageView) dialog.findViewById(R.id.photo);
		TextView name = (TextView) dialog.findViewById(R.id.favorite);
		TextView group = (TextView) dialog.findViewById(R.id.group);
		TextView birthday = (TextView) dialog.findViewById(R.id.birthday);
		TextView image_angel = (TextView) dialog.findViewById(R.id.image_angel);
		TextView image_fairy = (TextView) dialog.findViewById(R.id.image_fairy);
		final CheckBox mostBox = (CheckBox) dialog.findViewById(R.id.btn_most);
		final CheckBox favoriteBox = (CheckBox) dialog.findViewById(R.id.btn_favorite);
		View title_vote = (View) dialog.findViewById(R.id.title_vote);
		View title_gallery = (View) dialog.findViewById(R.id.title_gallery);
		View title_burningday = (View) dialog.findViewById(R.id.title_burningday);
		View title_lguplus = (View) dialog.findViewById(R.id.title_lguplus);
		View title_rank = (View) dialog.findViewById(R.id.title_rank);

		// Both checkboxes start from the idol's current flags.
		favoriteBox.setChecked(idol.isFavorite());
		mostBox.setChecked(idol.isMost());

		// 최애설정
		mostBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// The checkbox has already toggled when this listener runs, so unchecked means the
				// user asked to clear the most idol.
				if (!mostBox.isChecked()) {
					Spanned message = Html.fromHtml(getString(R.string.msg_favorite_unregi_guide1)
							+ "<br><FONT color=#626262><small><br>"
							+ getString(R.string.msg_favorite_unregi_guide2) + "</FONT>");
					// Confirming clears the most idol through updateMostIdol(null); cancelling
					// puts the box back to idol.isMost().
					Util.showConfirm(getActivity(),
							getString(R.string.title_favorite_setting), message,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Util.dismissAlert();
									updateMostIdol(null, mostBox);
								}
							}, new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									mostBox.setChecked(idol.isMost());
									Util.dismissAlert();
								}
							});
				} else {
					// getColor returns ARGB, so for an opaque color such as 0xFFE24848 toHexString
					// gives "ffe24848" and dropping two characters leaves "#e24848" for the HTML
					// font tag.
					int color = ContextCompat.getColor(getActivity(), R.color.default_red);
					String hexString = Integer.toHexString(color);
					String colorReturn = "#" + hexString.substring(2);

					Spanned message = Html.fromHtml(getString(R.string.msg_favorite_guide_1)
							+ "<br>[<FONT color=" + colorReturn + "><b>" + idol.getName() + "</b></FONT>]"
							+ getString(R.string.msg_favorite_guide_2));

					Util.showConfirm(getActivity(),
							getString(R.string.title_favorite_setting), message,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Util.dismissAlert();
									updateMostIdol(idol, mostBox);
								}
							}, new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									// Cancelling the set leaves the box unchecked, its state
									// before the tap.
									mostBox.setChecked(false);
									Util.dismissAlert();
								}
							});
				}
			}

		});
		//즐겨찾기
		favoriteBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// The box is disabled until the request finishes, so taps during a request are
				// dropped and only one request is in flight.
				if (!favoriteBox.isEnabled())
					return;
				favoriteBox.setEnabled(false);

				// The idol's flag follows the box at once and is reverted by the failure paths
				// below.
				idol.setFavorite(favoriteBox.isChecked());

				if (favoriteBox.isChecked()) {
					ApiResources.addFavorite(getActivity(), idol,
							new RobustListener(getListenerContext()) {
								@Override
								public void onSuccess(JSONObject response) {
									// A response without a "success" key counts as success here,
									// unlike the removal below, which needs it to be true.
									if (response.optBoolean("success", true)) {
										ApiCacheManager.getInstance().invalidate("favorites/self");
										// The returned favorite id is stored on the activity
										// because removal later sends that id rather than the
										// idol.
										try {
											((CommunityActivity) getActivity()).setFavoriteId(response.getInt("id"));
										} catch (JSONException e) {
											e.printStackTrace();
										}
									} else {
										// A refused add sets both flag and box back to not
										// favorite.
										idol.setFavorite(false);
										favoriteBox.setChecked(false);
										String errorMsg =
												ErrorControl.getErrorMessage(getActivity(), response);
										Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
									}
									// Every path re-enables the box, so the next tap is accepted
									// again.
									favoriteBox.setEnabled(true);
								}
							}, new RobustErrorListener(getActivity()) {
								@Override
								public void onErrorResponse(VolleyError error, String message) {
									idol.setFavorite(false);
									favoriteBox.setChecked(false);
									favoriteBox.setEnabled(true);
									Toast.makeText(getActivity(), R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
									if (Util.isDebug()) {
										showError(message);
									}
								}
							});
				} else {
					// Removal uses the id saved on the activity when the favorite was added.
					ApiResources.removeFavorite(getActivity(), ((CommunityActivity) getActivity()).getFavoriteId(),
							new RobustListener(getListenerContext()) {
								@Override
								public void onSuccess(JSONObject response) {
									// Here a missing "success" key means failure, which restores
									// the favorite.
									if (response.optBoolean("success")) {
										ApiCacheManager.getInstance().invalidate("favorites/self");
									} else {
										idol.setFavorite(true);
										favoriteBox.setChecked(true);
										String errorMsg
												= ErrorControl.getErrorMessage(getActivity(), response);
										Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
									}
									favoriteBox.setEnabled(true);
								}
							}, new RobustErrorListener(getActivity()) {
								@Override
								public void onErrorResponse(VolleyError error, String message) {
									idol.setFavorite(true);
									favoriteBox.setChecked(true);
									favoriteBox.setEnabled(true);
									Toast.makeText(getActivity(), R.string.error_abnormal_exception,
											Toast.LENGTH_SHORT).show();
									if (Util.isDebug()) {
										showError(message);
									}
								}
							});
				}
			}
		});

		// Each menu entry dismisses this dialog first, ignoring any error from dismiss, then opens
		// its screen.
		title_vote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (dialog != null && dialog.isShowing()) {
					try {
						dialog.dismiss();
					} catch (Exception e) {
					}
				}
				// Logs the press under a fixed event name before opening the ranking.
				logUiEvent("button_press", "community_profile_top30");

				startActivity(HeartVoteRankingActivty.newIntent(getContext(), idol));
			}
		});

		title_gallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (dialog != null && dialog.isShowing()) {
					try {
						dialog.dismiss();
					} catch (Exception e) {
					}
				}
				logUiEvent("button_press", "community_bannergram");
				startActivity(
						GalleryActivity.createIntent(getContext(), idol));

			}
		});
		title_burningday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (dialog != null && dialog.isShowing()) {
					try {
						dialog.dismiss();
					} catch (Exception e) {
					}
				}
				// The burning day entry opens a second dialog with its own server calls instead of
				// a new screen.
				showBurningDayDialog(getContext());
			}
		});

		title_lguplus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (dialog != null && dialog.isShowing()) {
					try {
						dialog.dismiss();
					} catch (Exception e) {
					}
				}
				// Opens LguplusActivity for this idol; the entry is hidden below when the idol has
				// no lgcode or config disables it.
				startActivity(LguplusActivity.createIntent(getContext(), idol));
			}
		});

		title_rank.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (dialog != null && dialog.isShowing()) {
					try {
						dialog.dismiss();
					} catch (Exception e) {
					}
				}
				logUiEvent("button_press", "community_chart");
				startActivity(
						HallOfFameAggHistoryActivity.createIntent(getContext(), idol));
			}
		});

		// Fills the dialog with the same name and group split as the header.
		if (idol != null) {
			idol.setLocalizedName(getContext());
			if (idol.getType().equalsIgnoreCase("S")) {
				name.setText(idol.getName().split("_")[0]);
				group.setVisibility(View.VISIBLE);
				if (idol.getName().contains("_")) {
					group.setText(idol.getName().substring(idol.getName().indexOf("_") + 1));
				} else {
					group.setVisibility(View.GONE);
				}
			} else {
				name.setText(idol.getName());
				group.setVisibility(View.GONE);
			}

			String imageUrl = (String) photo.getTag();
			if (imageUrl == null || !imageUrl.equals(idol.getImageUrl())) {
				// Loads the idol's profile image into the dialog's photo with the shared display
				// options.
				this.photo.setTag(idol.getImageUrl());
				ImageViewAware photoAware = new ImageViewAware(photo, false);
				imageLoader.displayImage(idol.getImageUrl(), photoAware, displayOptions);
			}

			// A birthday "1995-03-10" becomes "1995. 03. 10." and a null birthday shows "-".
			if (idol.getBirthday() != null) {
				birthday.setText(idol.getBirthday().replaceAll("-", ". ") + ".");
			} else {
				birthday.setText("-");
			}

			Util.showStatusIcons(image_angel, image_fairy, idol);

			// Burning day is offered only when this idol is the user's most and its type is not
			// "B".
			if (!idol.isMost() || (idol.getType() != null
					&& idol.getType().equalsIgnoreCase("B"))) {
				title_burningday.setVisibility(View.GONE);
			}

			// The lguplus entry is hidden when the idol has no lgcode or the config's showLg is
			// "N".
			if (idol.getLgcode() == null || ConfigModel.getInstance(getActivity()).showLg.equals("N")) {
				title_lguplus.setVisibility(View.GONE);
			}
		}

		// Any exception from show() is ignored so a dialog that cannot be shown does not crash the
		// fragment.
		try {
			dialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Builds a dimmed, centered dialog from a layout that must contain btn_cancel, since its
	 * listener is attached without a null check.
	 */
	public Dialog createDialog(int resId) {
		final Dialog guideDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);

		LayoutParams lp = new LayoutParams();
		lp.flags = LayoutParams.FLAG_DIM_BEHIND;
		lp.dimAmount = 0.7f;
		lp.gravity = Gravity.CENTER;

		guideDialog.getWindow().setAttributes(lp);
		guideDialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		guideDialog.setContentView(resId);
		// Touching outside does not close this dialog; only the back key or the cancel button
		// does.
		guideDialog.setCanceledOnTouchOutside(false);
		guideDialog.setCancelable(true);

		Button cancel = (Button) guideDialog.findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				guideDialog.cancel();
			}
		});
		// The transparent window background leaves only the layout's own shapes visible.
		guideDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return guideDialog;
	}

	/**
	 * Loads the item shop, then the config, and only then fills and shows the burning day dialog;
	 * a progress indicator covers both requests.
	 */
	public void showBurningDayDialog(final Context context) {
		final Dialog guideDialog = createDialog(R.layout.dialog_item3_confirm);

		// Each exit path below hides this progress: the config callback, no matching item, a JSON
		// error, a refused response or a network error.
		Util.showProgress(context);
		ApiResources.getItemShopList(context,
				new RobustListener(getListenerContext()) {
					@Override
					public void onSuccess(JSONObject response) {
						// Only a successful list is scanned; otherwise progress is hidden and the
						// server's error is shown.
						if (response.optBoolean("success")) {
							try {
								JSONArray array = response.getJSONArray("objects");
								Gson gson = IdolGson.createGson();
								// Stays false when no item has market_no 4, so progress is hidden
								// after the loop.
								boolean found = false;

								for (int i = 0; i < array.length(); i++) {
									//MarketNo 4번이 불타는 팬심
									ItemShopModel model = gson.fromJson(
											array.getJSONObject(i).toString(),
											ItemShopModel.class);
									// Each matching entry starts its own config request with that
									// entry's heart_value.
									if (model.market_no == 4) {
										found = true;
										final int value = model.heart_value;
										// Config is fetched again so itemLevel reflects the
										// server's current value before it is shown.
										ApiResources.getConfig(context,
												new RobustListener(getListenerContext()) {
													@Override
													public void onSuccess(JSONObject response) {
														// Progress is hidden first, before success is
														// checked.
														Util.hideProgress();

														if (response.optBoolean("success")) {
															ConfigModel.getInstance(context).parse(response);
															// The item level and the heart value fill the two
															// guide texts through their format strings.
															itemLevel = ConfigModel.getInstance(context).itemLevel;
															TextView text_guide1 = (TextView)
																	guideDialog.findViewById(R.id.text_guide1);
															TextView text_guide2 = (TextView)
																	guideDialog.findViewById(R.id.text_guide2);
															text_guide1.setText(String.format(getString(R.string.item_guide_3_1), itemLevel));
															text_guide2.setText(String.format(getString(R.string.item_guide_3_2), value));
															ArrayList<String> spinItem = new ArrayList<>();
															final ArrayList<String> spinValue = new ArrayList<>();
															Calendar cal = Calendar.getInstance();
															SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
															SimpleDateFormat format1 =
																	new SimpleDateFormat(getString(R.string.burning_day_format));
															// Offers today and the next nine days: spinItem
															// holds the display form from burning_day_format and
															// spinValue the yyyy-MM-dd form at the same index.
															for (int i = 0; i < 10; i++) {
																spinItem.add(format1.format(cal.getTime()));
																spinValue.add(format.format(cal.getTime()));
																cal.add(Calendar.DATE, 1);
															}
															// Defaults to today, the first entry, so confirming
															// without touching the spinner still sends a date.
															selectedDate = spinValue.get(0);
															ArrayAdapter<String> langAdapter = new ArrayAdapter<String>(getContext(), R.layout.spin_day, spinItem);
															Spinner spinner_day = (Spinner) guideDialog.findViewById(R.id.spinnerDay);
															spinner_day.setAdapter(langAdapter);

															spinner_day.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
																@Override
																public void onItemSelected(AdapterView<?> parentView, View
																		selectedItemView, int position, long id) {
																	// The position maps into spinValue, so the server
																	// gets yyyy-MM-dd while the user sees the display
																	// form.
																	selectedDate = spinValue.get(position);
																}

																@Override
																public void onNothingSelected(AdapterView<?> parentView) {
																}
															});

															Button confirm = (Button) guideDialog.findViewById(R.id.btn_ok);
															confirm.setText(R.string.register);
															confirm.setOnClickListener(new View.OnClickListener() {
																@Override
																public void onClick(View v) {
																	// A null date stops the purchase with a toast before
																	// any request is sent.
																	if (selectedDate == null) {
																		Toast.makeText(context,
																				R.string.error_select_day,
																				Toast.LENGTH_SHORT).show();
																		return;
																	}
																	Util.showProgress(context);
																	// Buys a burning day for the selected date; progress
																	// covers the request and both callbacks hide it.
																	ApiResources.purchaseBurningDay(context, selectedDate,
																			new RobustListener(getListenerContext()) {
																				@Override
																				public void onSuccess(JSONObject response) {
																					Util.hideProgress();
																					if (response.optBoolean("success")) {
																						guideDialog.cancel();
																						// After a purchase the whole API cache is cleared
																						// now and again five seconds later, so reads made
																						// just after buying are also dropped.
																						ApiCacheManager.getInstance().clear();
																						new Handler().postDelayed(new Runnable() {
																							@Override
																							public void run() {
																								ApiCacheManager.getInstance().clear();
																							}
																						}, 5000);
																						Toast.makeText(context,
																								R.string.msg_item_purchased_3,
																								Toast.LENGTH_SHORT).show();
																					} else {
																						String errorMsg
																								= ErrorControl.getErrorMessage(context, response);
																						Util.showAlert(context, null, errorMsg, new View.OnClickListener() {
																							@Override
																							public void onClick(View v) {
																								Util.dismissAlert();
																							}
																						});
																					}
																				}
																			}, new RobustErrorListener(context) {

																				@Override
																				public void onErrorResponse(VolleyError error, String message) {
																					Util.hideProgress();
																					Toast.makeText(context,
																							R.string.error_abnormal_exception,
																							Toast.LENGTH_SHORT).show();
																					if (Util.isDebug()) {
																						showError(Log.getStackTraceString(error));
																					}
																				}
																			});

																}
															});
															try {
																guideDialog.show();
															} catch (Exception e) {
															}
														} else {
															String errorMsg
																	= ErrorControl.getErrorMessage(context, response);
															Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
														}
													}
												}, new RobustErrorListener(context) {
													@Override
													public void onErrorResponse(VolleyError error, String message) {
														Util.hideProgress();
														Toast.makeText(context,
																R.string.error_abnormal_exception,
																Toast.LENGTH_SHORT).show();
													}
												});
									}
								}
								// Without a matching item no config request starts, so progress
								// must be hidden here.
								if (!found) {
									Util.hideProgress();
								}
							} catch (JSONException e) {
								Util.hideProgress();
								e.printStackTrace();
							}
						} else {
							Util.hideProgress();
							String errorMsg
									= ErrorControl.getErrorMessage(context, response);
							Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
						}
					}
				}, new RobustErrorListener(context) {
					@Override
					public void onErrorResponse(VolleyError error, String message) {
						Util.hideProgress();
						Toast.makeText(context, R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
						if (Util.isDebug()) {
							showError(message);
						}
					}
				});
	}

}
