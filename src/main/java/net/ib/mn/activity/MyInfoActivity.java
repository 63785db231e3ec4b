/*
 * Shows the signed-in user's own profile screen: photo, name, favourite idol and group, heart
 * count, level gauge, login type, registration date and coupon count. onCreate fills the views
 * from the locally stored account, then unregisterCurrentActivity fetches fresh user info from the
 * server and redraws the same views, adding the coupon badge. A new profile photo comes from the
 * gallery plus the system crop, or from a crop library; onActivityResult routes each result to
 * onProfilePhotoSelected, which shrinks, encodes and uploads the photo and then clears the image
 * caches. Renaming is a two-dialog chain tied together by request codes 15 and 16 in
 * onDialogResult.
 */
package net.ib.mn.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.idol.app.IdolApplication;
import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Locale;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.dialog.BaseDialogFragment;
import net.ib.mn.dialog.RenameConfirmDialogFragment;
import net.ib.mn.dialog.RenameDialogFragment;
import net.ib.mn.model.IdolModel;
import net.ib.mn.model.UserModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.Const;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.InvertedTextProgressbar;
import net.ib.mn.utils.MediaStoreUtils;
import net.ib.mn.utils.Util;

import org.json.JSONObject;

/**
 * 나의 정보 화면
 * 프로필 사진, 이름, 최애, 레벨, 계정 정보와 쿠폰 수를 보여줌
 */
public class MyInfoActivity extends BaseActivity implements View.OnClickListener,
		BaseDialogFragment.DialogResultHandler {
	/**
	 * Level gauge with a 0..100 range, so its progress is a percentage; updateLevelProgress resets
	 * and animates it.
	 */
	private InvertedTextProgressbar levelProgress;
	private ImageView photoView;
	private TextView nameView;
	private TextView favoriteView;
	private TextView groupText;
	private TextView voteInfoView;
	private ImageView levelView;
	private TextView levelUpText;
	private TextView levelText;
	private View photoUploadButton;
	private View nameChangeButton;
	private View favoriteSettingView;
	private View voteView;
	/**
	 * Profile image loader taken from the application; it both displays the photo and has entries
	 * removed from its caches after an upload.
	 */
	private ImageLoader imageLoader;
	/**
	 * Output file for the system crop; createCropOutputUri sets it before launch, and the
	 * request-code-7000 result reads it back.
	 */
	private File tempCropFile;
	private View accountInfoView;
	private View couponLayout;
	private TextView couponCountText;
	private ImageView newCouponIcon;

	/**
	 * Carries no extras; everything on the screen is loaded from the account.
	 */
	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context, MyInfoActivity.class);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myinfo);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.my_info));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(false);

		photoView = findViewById(R.id.photo);
		nameView = findViewById(R.id.name);
		favoriteView = findViewById(R.id.favorite);
		voteInfoView = findViewById(R.id.vote_info);
		levelView = findViewById(R.id.level);
		photoUploadButton = findViewById(R.id.btn_photo_upload);
		nameChangeButton = findViewById(R.id.name_change_btn);
		groupText = findViewById(R.id.group);
		couponLayout = findViewById(R.id.mycoupon);
		couponCountText = findViewById(R.id.coupon_count);
		newCouponIcon = findViewById(R.id.new_coupon);
		accountInfoView = findViewById(R.id.account_info);

		favoriteSettingView = findViewById(R.id.favorite_setting);
		voteView = findViewById(R.id.vote);


		// 레벨 게이지를 위한 처리
		levelUpText = findViewById(R.id.level_up_text);
		levelText = findViewById(R.id.level_text);
		levelProgress = findViewById(R.id.level_progress);
		// Ordinary gauge text uses the primary colour and the inverted text paint uses white, and
		// the range is fixed at 0..100 so updateLevelProgress can pass a percentage.
		levelProgress.getTextPaint().setColor(ContextCompat.getColor(this, R.color.primary));
		levelProgress.getTextInvertedPaint().setColor(Color.WHITE);
		levelProgress.setText("");
		levelProgress.setMinProgress(0);
		levelProgress.setMaxProgress(100);
		levelProgress.setProgress(0);

		// ImageLoader 초기화
		IdolApplication app = IdolApplication.getInstance(this);
		imageLoader = app.getGlobalProfileImageLoader();

		// With no stored account, only the account-info block is hidden; the other views keep
		// their layout defaults.
		final IdolAccount account = IdolAccount.getAccount(this);

		if (account != null) {
			nameView.setText(account.getUserName());

			if (account.getProfileUrl() != null && !(account.getProfileUrl().equals(""))) {
				imageLoader.displayImage(account.getProfileUrl(false), photoView);
			}

			if(account.getMost() != null) {
				String favoriteName;
				// A favourite whose type contains "G" shows its full name and hides the group
				// line; otherwise a name such as "ab_cd_ef" is split at the first underscore into
				// favourite "ab" and group "cd_ef", and a name with no underscore is shown whole.
				if(account.getMost().getType().contains("G")) {
					favoriteName = account.getMost().getName();
					groupText.setVisibility(View.GONE);
				} else if(account.getMost().getName().contains("_")){
					favoriteName = account.getMost().getName().substring(0, account.getMost().getName().indexOf("_"));
					String artist = account.getMost().getName().substring(favoriteName.length() + 1);
					groupText.setText(artist);
					groupText.setVisibility(View.VISIBLE);
				} else {
					favoriteName = account.getMost().getName();
				}
				favoriteView.setText(favoriteName);
			} else {
				// With no favourite, the name view is hidden and the group line is reused to show
				// the empty-favourite message.
				favoriteView.setVisibility(View.GONE);
				groupText.setVisibility(View.VISIBLE);
				groupText.setText(getString(R.string.empty_most));
			}

			String numStr = NumberFormat.getNumberInstance(Locale.getDefault()).format(account.getLevelHeart());
			String string = String.format(getString(R.string.heart_count_format),	numStr);
			voteInfoView.setText(string);

			// Shows how many hearts are left until the next level threshold, in locale number
			// format.
			levelUpText.setText(NumberFormat.getNumberInstance(Locale.getDefault()).format(heartsToNextLevel(account.getLevelHeart())));
			levelView.setImageBitmap(Util.getLevelImage(this, account.getUserModel()));

			// 내정보 창 계정 정보
			accountInfoView.setVisibility(View.VISIBLE);
			TextView myIdText = accountInfoView.findViewById(R.id.my_id);
			ImageView myIdIcon = accountInfoView.findViewById(R.id.my_id_icon);
			String email = account.getEmail();
			String domain = account.getDomain();

			// Login type is chosen by email suffix first and by domain second; any other account
			// hides the icon and shows the email address itself.
			if(email.endsWith("@kakao.com")) {
				myIdIcon.setImageResource(R.drawable.kakaolink_btn_small);
				myIdText.setText("Kakao");
			} else if(email.endsWith("@line.com")) {
				myIdIcon.setImageResource(R.drawable.line_icon);
				myIdText.setText("LINE");
			} else if(domain != null && domain.equalsIgnoreCase("facebook")) {
				myIdIcon.setImageResource(R.drawable.fb_logo);
				myIdText.setText("Facebook");
			} else {
				myIdIcon.setVisibility(View.GONE);
				myIdText.setText(account.getEmail());
			}
			UserModel currentUserModel = account.getUserModel();
			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
			if(account.getCreatedAt() != null) {
				String createdAt = dateFormat.format(account.getCreatedAt());
				TextView myRegDate = accountInfoView.findViewById(R.id.my_reg_date);
				myRegDate.setText(createdAt);
			}

			// Starts the gauge from the stored account; the server refresh below redraws it again.
			updateLevelProgress(account);
		}else{
			// 계정이 없으면 계정 정보 영역을 숨김
			accountInfoView.setVisibility(View.GONE);
		}

		photoUploadButton.setOnClickListener(this);
		nameChangeButton.setOnClickListener(this);

		voteView.setOnClickListener(this);
		favoriteSettingView.setOnClickListener(this);
		couponLayout.setOnClickListener(this);
		findViewById(R.id.power).setOnClickListener(this);

		// Refreshes every view from the server's current user info; the values set above stay on
		// screen until that answer arrives.
		unregisterCurrentActivity();
	}

	/**
	 * Returns the gap to the first threshold after index 0 that is above heart, or 0 when heart
	 * has reached the last one. With thresholds {0, 100, 300}, heart 150 gives 300 - 150 = 150,
	 * and heart 300 finds none and gives 0.
	 */
	private int heartsToNextLevel(int heart) {
		int nextLevelTreshold = heart;
		for (int i = 1; i < Const.expThresholds.length; ++i) {
			if (heart < Const.expThresholds[i]) {
				nextLevelTreshold = Const.expThresholds[i];
				break;
			}
		}
		return nextLevelTreshold - heart;

	}

	/**
	 * The level indexes expThresholds directly, and the gauge shows how far heart has moved from
	 * that level's threshold toward the next. With thresholds 100 and 300 and heart 150, span is
	 * 200, hearts in level 50, so progress is 25. Any exception, such as a level outside the
	 * array, is printed and leaves the gauge at 0.
	 */
	private void updateLevelProgress(IdolAccount account){
		try {
			int level = account.getLevel();
			int heart = account.getLevelHeart();
			int current_threshold = Const.expThresholds[level];
			int next_threshold = 0;
			// At the top level next_threshold stays 0; the posted runnable then fills the gauge
			// instead of dividing by this span.
			if(level < Const.expThresholds.length - 1) {
				next_threshold = Const.expThresholds[level + 1];
			}
			final int levelSpan = next_threshold - current_threshold;
			final int heartsInLevel = heart - current_threshold;
			levelText.setText("LV." + level);

			// Reset to 0 first so animateProgress starts from empty; the real value is set 10 ms
			// later in a runnable posted to the view.
			levelProgress.setProgress(0);
			levelProgress.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (level < Const.expThresholds.length - 1) {
						// The float cast matters: with ints, 50 / 200 would truncate to 0 before
						// the multiply.
						levelProgress.setProgress((int) ((float) heartsInLevel / levelSpan * 100f));
					} else {
						levelProgress.setMaxProgress(100);
						levelProgress.setProgress(100);
					}
					levelProgress.animateProgress(300);
				}
			}, 10);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		// Every click except photo upload and rename first sends a local "drawer_event" broadcast
		// with value 1001, delivered only inside this app process.
		if(!(view.getId() == R.id.btn_photo_upload || view.getId() == R.id.name_change_btn)) {
			Intent intent = new Intent("drawer_event");
			intent.putExtra("drawer", 1001);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
		switch (view.getId()) {
			case R.id.name_change_btn:
				// Rename, photo upload and favourite setting are gated by isActionBlocked; the
				// guide screens and the coupon list are not.
				if(Util.isActionBlocked(MyInfoActivity.this)) {
					return;
				}

				RenameConfirmDialogFragment fragment = RenameConfirmDialogFragment.newInstance();
				// Code 15 makes the confirm dialog's answer come back to onDialogResult, which
				// opens the actual rename dialog.
				fragment.setRequestCode(15);
				fragment.show(getSupportFragmentManager(), "rename_confirm");
				break;

			case R.id.btn_photo_upload:
				if(Util.isActionBlocked(MyInfoActivity.this)) {
					return;
				}

				openPhotoChooser();
				break;

			case R.id.vote:
				startActivity(new Intent(this, VotingGuideActivity.class));
				break;

			case R.id.favorite_setting:
				if(Util.isActionBlocked(MyInfoActivity.this)) {
					return;
				}

				// Code 10 makes onActivityResult redraw the favourite when this screen returns.
				startActivityForResult(FavoriteSettingActivity.createIntent(this), 10);
				break;

			case R.id.mycoupon:
				startActivity(MyCouponActivity.createIntent(this));
				break;

			case R.id.power:
				startActivity(new Intent(this, PowerGuideActivity.class));
				break;
		}
	}

	/**
	 * 프로필 사진을 업로드하기위해 기기 사진첩 열기
	 */
	private void openPhotoChooser() {
		// 내장 사진 편집기를 쓰는 경우
		if (Util.getPreferenceBool(this, "internal_photo_editor", false)){
			// Any exception from launching the cropper is printed and shown as a short toast,
			// leaving the screen unchanged.
			try {
				CropImage.a().a(1,1).a(this);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, "Error Launching Cropper", Toast.LENGTH_SHORT).show();
			}
		} else {

			Intent openPhotoGalleryIntent = MediaStoreUtils.getPickImageIntent(this);
			// The gallery is opened only when some activity can handle the pick intent; its result
			// returns under code 8000.
			if (openPhotoGalleryIntent.resolveActivity(getPackageManager()) != null) {
				startActivityForResult(openPhotoGalleryIntent, 8000);
			} else {
				Util.showDialog(this, null, getString(R.string.cropper_not_found), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Util.closeDialog();
					}
				});

			}
		}
	}

	@Override
	public void onDialogResult(int requestCode, int resultCode, Intent data) {
		// Only result code 1 moves the chain on: 15 opens the rename dialog, 16 reloads the
		// account; every other result is ignored.
		if(requestCode == 15 &&
				resultCode == 1) {

			RenameDialogFragment renameDialog = RenameDialogFragment.newInstance();
			renameDialog.setRequestCode(16);
			renameDialog.show(getSupportFragmentManager(), "rename_dialog");
		}
		if(requestCode == 16 &&
				resultCode == 1) {

			final IdolAccount account = IdolAccount.getAccount(this);

			if(account == null) {
				return;
			}

			// The new name is read back from the server rather than from the dialog; on failure
			// the old name stays on screen.
			account.fetchUserInfo(this,
					new IdolAccount.FetchUserInfoListener() {
						@Override
						public void onSuccess() {
							nameView.setText(account.getUserName());
							onAccountLoaded(account);
						}

						@Override
						public void onFailure(VolleyError error, String errorString) {

						}
					});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes: 8000 is the gallery pick, which then goes to the system crop; 7000 is the
		// system crop, which writes into tempCropFile; REQUEST_CROP and
		// CROP_IMAGE_ACTIVITY_REQUEST_CODE are the crop libraries' results; 10 is the favourite
		// settings screen.
		if (requestCode == 8000 && resultCode == RESULT_OK) {
			// Hands the picked image to the system crop, whose output lands in tempCropFile.
			Uri contentUri = data.getData();
			cropImage(contentUri);
		} else if (requestCode == 7000 && resultCode == RESULT_OK) {
			// tempCropFile is null when no crop file was ever created, and then the result is
			// dropped.
			if(tempCropFile != null) {
				Uri outputUri = Uri.fromFile(tempCropFile);
				onProfilePhotoSelected(outputUri);
			}
		} else if (requestCode == com.soundcloud.android.crop.Crop.REQUEST_CROP) {
			if (resultCode == RESULT_OK) {
				Uri outputUri = com.soundcloud.android.crop.Crop.getOutput(data);
				onProfilePhotoSelected(outputUri);
			}
		} else if(requestCode == 10) {
			// Same favourite parsing as onCreate; the split case also makes the name view visible
			// again, since having no favourite earlier hid it.
			IdolModel most = IdolAccount.getAccount(this).getMost();
			if(most != null) {
				String favoriteName;
				if(most.getType().contains("G")) {
					favoriteName = most.getName();
					groupText.setVisibility(View.GONE);
				} else if(most.getName().contains("_")){
					favoriteName = most.getName().substring(0, most.getName().indexOf("_"));
					String artist = most.getName().substring(favoriteName.length() + 1);
					groupText.setText(artist);
					groupText.setVisibility(View.VISIBLE);
					favoriteView.setVisibility(View.VISIBLE);
				} else {
					favoriteName = most.getName();
				}
				favoriteView.setText(favoriteName);
			}
		} else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
			CropImage.ActivityResult result = CropImage.a(data);
			if (resultCode == RESULT_OK) {
				Uri resultUri = result.b();
				onProfilePhotoSelected(resultUri);
			} else if (resultCode == 204) {
				result.c();
			}
		}
		// Called after local handling so the base activity also sees every result.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Asks the system crop for a 1:1 PNG written to a temp file, with read and write URI
	 * permissions granted. If no activity resolves, the cropper-not-found dialog is shown; if
	 * launching throws, a dialog suggests the internal editor instead.
	 */
	private void cropImage(Uri uri) {
		Intent cropIntent = new Intent("com.android.camera.action.CROP");
		cropIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		cropIntent.setDataAndType(uri, "image/*");
		cropIntent.putExtra("crop", "true");
		cropIntent.putExtra("aspectX", 1);
		cropIntent.putExtra("aspectY", 1);
		cropIntent.putExtra("scale", "true");
		// Creating the output URI also sets tempCropFile as a side effect, so it must happen
		// before the crop starts.
		cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, createCropOutputUri());
		cropIntent.putExtra("outputFormat", "PNG");

		// create the cropped photo
		if (cropIntent.resolveActivity(getPackageManager()) != null) {
			try {
				// start the crop activity
				startActivityForResult(cropIntent, 7000);
			} catch (Exception e) {
				Util.showDialog(this, null, getString(R.string.msg_use_internal_editor),
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Util.closeDialog();
							}
						});
			}
		} else {
			Util.showDialog(this, null, getString(R.string.cropper_not_found), new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Util.closeDialog();
				}
			});
		}
	}

	/**
	 * Tries the external cache directory first and falls back to the internal cache on
	 * IOException; if that also fails, returns null.
	 */
	private Uri createCropOutputUri() {
		try {
			try {
				tempCropFile = File.createTempFile("crop", ".png", getExternalCacheDir());
			} catch(IOException e) {
				tempCropFile = File.createTempFile("crop", ".png", getCacheDir());
			}
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
		Uri savedUri = Uri.fromFile(tempCropFile);
		return savedUri;
	}

	/**
	 * onProfilePhotoSelected
	 * 선택한 프로필 사진을 400x400으로 줄여 JPEG로 인코딩
	 * ApiResources.setProfileImage를 통해서 서버에 업로드 처리
	 * @param imageUri - 사진파일의 경로가 담긴 uri
	 */
	private void onProfilePhotoSelected(final Uri imageUri) {

		// Uses imageUri.getPath(), so it expects a file URI such as those from the crop paths
		// above.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		Bitmap bitmapSrc = BitmapFactory.decodeFile(imageUri.getPath(), options);
		try {
			// When decodeFile returns null, the same path is read again through a stream; a
			// missing file is printed and leads to the toast below.
			if (bitmapSrc == null) {
				Util.log("decodeFile " + imageUri.getPath()
						+ " failed. try another method...");
				File inputFile = new File(imageUri.getPath());
				FileInputStream inputStream = new FileInputStream(inputFile);
				try {
					bitmapSrc = BitmapFactory.decodeStream(inputStream);
				} finally {
					try {
						inputStream.close();
					} catch (IOException ignored) {
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (bitmapSrc == null) {
			Toast.makeText(this, R.string.error_abnormal_default, Toast.LENGTH_SHORT).show();
			return;
		}

		// Scaled to exactly 400x400 whatever the source shape, then JPEG at quality 80;
		// Base64.DEFAULT also inserts line breaks into the encoded text.
		Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmapSrc, 400, 400, true);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmapResized.compress(Bitmap.CompressFormat.JPEG, 80, stream);
		byte[] byteArray = stream.toByteArray();
		String encodedMsg = Base64.encodeToString(byteArray, Base64.DEFAULT);
		Util.log("onProfilePhotoSelected size=" + encodedMsg.length());
		final MyInfoActivity activity = this;
		ApiResources.setProfileImage(this, encodedMsg,
				new RobustListener(this) {
					@Override
					public void onSuccess(final JSONObject response) {
						// On success the old profile URL is removed from both caches so the new
						// picture is loaded, then user info is fetched again and all caches are
						// cleared before the photo is redrawn.
						if (response.optBoolean("success")) {
							final net.ib.mn.account.IdolAccount account = net.ib.mn.account.IdolAccount.getAccount(activity);
							String profileUrl = account.getProfileUrl(true);
							try {
								DiskCacheUtils.removeFromCache(profileUrl, imageLoader.getDiskCache());
								MemoryCacheUtils.removeFromCache(profileUrl, imageLoader.getMemoryCache());
							} catch (Exception ex) {
								ex.printStackTrace();
							}

							account.fetchUserInfo(activity,
									new net.ib.mn.account.IdolAccount.FetchUserInfoListener() {
										@Override
										public void onSuccess() {
											refreshProfileCache(account);
											imageLoader.displayImage(account.getProfileUrl(true),
													photoView);

										}

										@Override
										public void onFailure(VolleyError error, String errorString) {
										}
									});
						} else {
							// A response with success false shows the server's error message.
							String errorMsg = ErrorControl.getErrorMessage(activity, response);
							Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
						}
					}
				}, new RobustErrorListener(this) {

			@Override
			public void onErrorResponse(VolleyError error, String errorCode) {
				// Network errors show a general toast, and debug builds also show the error code
				// in an alert.
				Toast.makeText(activity, R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
				if (Util.isDebug()) {
					showAlert(errorCode);
				}
			}
		});
	}

	/**
	 * Clears the Volley request cache plus the memory and disk caches of the screen's loader and
	 * of both global loaders, so no stale image is served.
	 */
	private void refreshProfileCache(net.ib.mn.account.IdolAccount account) {
		// 기존 캐시 제거
		ApiResources.getRequestQueue(this).getCache().clear();
		imageLoader.clearMemoryCache();
		IdolApplication app = IdolApplication.getInstance(this);
		ImageLoader cacheCtrl = app.getGlobalImageLoader();
		ImageLoader cacheMem = app.getGlobalProfileImageLoader();
		cacheCtrl.clearMemoryCache();
		cacheMem.clearMemoryCache();
		imageLoader.clearDiskCache();
		cacheCtrl.clearDiskCache();
		cacheMem.clearDiskCache();
	}

	/**
	 * Resets the gauge, then fetches user info; on success it rereads the account and redraws
	 * name, favourite, photo, hearts, level, registration date, gauge and coupon row. Failure
	 * leaves the screen unchanged.
	 */
	public void unregisterCurrentActivity() {
		levelProgress.setProgress(0);
		final IdolAccount account = IdolAccount.getAccount(this);

		if(account != null) {
			final MyInfoActivity activity = this;
			account.fetchUserInfo(this,
					new IdolAccount.FetchUserInfoListener() {
						@Override
						public void onSuccess() {
							IdolAccount account = IdolAccount.getAccount(activity);
							nameView.setText(account.getUserName());

							if(account.getMost() != null) {
								String favoriteName;
								if(account.getMost().getType().contains("G")) {
									favoriteName = account.getMost().getName();
									groupText.setVisibility(View.GONE);
								} else if(account.getMost().getName().contains("_")){
									favoriteName = account.getMost().getName().substring(0, account.getMost().getName().indexOf("_"));
									String artist = account.getMost().getName().substring(favoriteName.length() + 1);
									groupText.setText(artist);
									groupText.setVisibility(View.VISIBLE);
								} else {
									favoriteName = account.getMost().getName();
								}
								favoriteView.setText(favoriteName);
							} else {
								favoriteView.setVisibility(View.GONE);
								groupText.setVisibility(View.VISIBLE);
								groupText.setText(getString(R.string.empty_most));
							}

							if (account.getProfileUrl() != null && !(account.getProfileUrl().equals(""))) {
								imageLoader.displayImage(account.getProfileUrl(false), photoView);
							}

							String numStr = NumberFormat.getNumberInstance(Locale.getDefault()).format(account.getLevelHeart());
							String string = String.format(getString(R.string.heart_count_format), numStr);
							voteInfoView.setText(string);

							levelUpText.setText(NumberFormat.getNumberInstance(Locale.getDefault()).format(heartsToNextLevel(account.getLevelHeart())));
							levelView.setImageBitmap(Util.getLevelImage(activity, account.getUserModel()));

							// 내정보 창 계정 정보
							DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
							if(account.getCreatedAt() != null) {
								String createdAt = dateFormat.format(account.getCreatedAt());
								TextView myRegDate = accountInfoView.findViewById(R.id.my_reg_date);
								myRegDate.setText(createdAt);
							}
							UserModel currentUserModel = account.getUserModel();
							updateLevelProgress(account);

							// Counts messages of type "C". A count above the stored
							// "message_coupon_count" (default -1, so even 0 counts when nothing is
							// stored) sets "message_new", and the new-coupon icon shows whenever
							// that flag is true; with 2 stored and 3 now, the flag is set.
							int messageCouponCount = Util.getMessageCount(activity,
									currentUserModel.getMessage_info(), "C");
							if(messageCouponCount > Util.getPreferenceInt(activity, "message_coupon_count", -1)) {
								Util.setPreference(activity, "message_new", true);
							}
							if(Util.getPreferenceBool(activity, "message_new", false)) {
								newCouponIcon.setVisibility(View.VISIBLE);
							}
							// The coupon row is shown only for a count above 0, formatted like the
							// heart count.
							if(messageCouponCount > 0) {
								couponCountText.setText(String.format(getString(R.string.heart_count_format),
										"" + messageCouponCount));
								couponLayout.setVisibility(View.VISIBLE);
							} else {
								couponLayout.setVisibility(View.GONE);
							}
						}

						@Override
						public void onFailure(VolleyError error, String errorString) {
						}
					});
		}

	}
}
