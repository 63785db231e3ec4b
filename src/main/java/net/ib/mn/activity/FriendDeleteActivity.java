/*
 * Shows the current user's friends as a checkable list and deletes the ticked ones on the server.
 * The list comes either from a JSON string cached in the shared holder under "friends" or from a
 * fresh getFriends request, and both paths go through parseFriendList. parseFriendList picks the
 * other party of each friend record, filters and sorts the entries into userList, then refills the
 * adapter. Each row's selection is kept as the deleteChecked flag on its UserModel, which row taps
 * and checkbox taps both toggle. The delete button reads those flags from the adapter's items, and
 * after a confirmed deletion the rows are pruned from userList and the adapter is rebuilt.
 */
package net.ib.mn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.idol.app.IdolApplication;
import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.addon.ArrayAdapter;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.model.FriendModel;
import net.ib.mn.model.IdolModel;
import net.ib.mn.model.UserModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.ExtendedDataHolder;
import net.ib.mn.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

////////////////////////////////////////////////////////////////////////////
// 친구삭제 액티비티 담당
////////////////////////////////////////////////////////////////////////////
public class FriendDeleteActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Filtered friends in their current sort order; the adapter is refilled from this list after
	 * every parse, sort and deletion.
	 */
	private List<UserModel> userList = new ArrayList<>();
	private ListView listView;
	private View emptyView;

	/**
	 * Static, so every instance of this activity shares it; it is cleared on create, on each load
	 * and after a deletion.
	 */
	private static HashMap<Integer, Boolean> checkedStates = new HashMap<>();

	private Adapter adapter;

	/**
	 * These only mirror which sort button was pressed last: onClick checks one and unchecks the
	 * other.
	 */
	protected CheckBox orderNameCheckBox;
	protected CheckBox orderTimeCheckBox;

	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context, FriendDeleteActivity.class);
		return intent;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_delete);

		emptyView = findViewById(R.id.empty);

		listView = (ListView) findViewById(R.id.list);
		orderNameCheckBox = (CheckBox) findViewById(R.id.radio_order_name);
		orderTimeCheckBox = (CheckBox) findViewById(R.id.radio_order_time);

		checkedStates.clear();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(R.string.title_friend_delete);

		ImageLoader imageLoader = IdolApplication.getInstance(this).getGlobalImageLoader();
		adapter = new Adapter(this, imageLoader, new Adapter.OnDeleteListener() {
		});
		listView.setAdapter(adapter);
		//클릭 했을 때 버튼 삭제 체크를 이름 클릭했을 때도 활성화 가능하게
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

				// Toggling the flag and notifying lets a tap anywhere on the row act like a tap on
				// its checkbox, because bindView redraws the checkbox from the flag.
				adapter.getItem(i).setDeleteChecked(!adapter.getItem(i).getDeleteChecked());
				adapter.notifyDataSetChanged();
			}
		});


		//삭제 버튼 클릭했을 때 리스너
		findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Collects ids from the adapter's items, not from userList; for example, with
				// three rows of which the second and third are ticked, two ids are sent.
				final ArrayList<Integer> selectedIds = new ArrayList<>();
				Integer user_id;
				for (int i = 0; i < adapter.getCount(); i++) {
					if(adapter.getItem(i).getDeleteChecked()){
						user_id = adapter.getItem(i).getId();
						selectedIds.add(user_id);
						Util.log("userId : " + user_id);
					}
				}
				///////////////////////////////////////////////////////
				// 삭제할 목록 체크
				///////////////////////////////////////////////////////
				if (selectedIds.size() > 0) {
					// Result code 500 is set before the request is sent, so the caller receives it
					// even if the deletion then fails.
					setResult(500);
					Util.showProgress(FriendDeleteActivity.this);
					ApiResources.deleteFriends(FriendDeleteActivity.this, selectedIds, new RobustListener(FriendDeleteActivity.this) {
						@Override
						public void onSuccess(JSONObject response) {
							Util.closeProgress();

							// optBoolean yields false when "success" is absent, so such a reply
							// takes the error-message branch.
							boolean success = (boolean) response.optBoolean("success");
							if (success) {
								Util.showDialog(FriendDeleteActivity.this, null,
										getString(R.string.tiele_friend_delete_result),
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												Util.closeDialog();

												// Pruning waits until the success dialog is
												// dismissed. For each id only the first matching
												// friend is removed, and the break is required
												// because removing from userList inside its own
												// for-each would make the next step throw
												// ConcurrentModificationException.
												for (Integer id : selectedIds) {
													for (UserModel model : userList) {
														if (model.getId() == id) {
															userList.remove(model);
															break;
														}
													}
												}

												// The adapter is rebuilt from the pruned userList,
												// so the remaining rows keep the current sort order.
												adapter.clear();
												adapter.addAll(userList);
												checkedStates.clear();
												adapter.notifyDataSetChanged();
											}
										});
							} else {
								String errorMsg = ErrorControl.getErrorMessage(FriendDeleteActivity.this, response);
								Toast.makeText(FriendDeleteActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
							}
						}
					}, new RobustErrorListener(FriendDeleteActivity.this) {
						@Override
						public void onErrorResponse(VolleyError error, String errorMsg) {
							Util.closeProgress();
							// No toast is shown once the activity is finishing.
							if (!isFinishing())
								Toast.makeText(FriendDeleteActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});

		// A cached response is used when the "friends" key exists and holds a non-null string;
		// otherwise the list is fetched. If the cached string fails to parse, only the stack trace
		// is printed.
		ExtendedDataHolder holder = ExtendedDataHolder.getSharedHolder();
		if (holder.hasData("friends")) {
			String response = (String) holder.getData("friends");
			if (response != null) {
				try {
					JSONObject json = new JSONObject(response);
					parseFriendList(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				loadFriends();
			}
		} else {
			loadFriends();
		}
		findViewById(R.id.btn_order_name).setOnClickListener(this);
		findViewById(R.id.btn_order_time).setOnClickListener(this);
	}

	///////////////////////////////////////////////////////////////////////////////////
	// 버튼 정렬
	///////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onClick(View view) {
		// Each case sorts userList in place. Any other view id skips sorting but still refills the
		// adapter.
		switch (view.getId()) {
			case R.id.btn_order_name:
				orderNameCheckBox.setChecked(true);
				orderTimeCheckBox.setChecked(false);
				Collections.sort(userList, new Comparator<UserModel>() {
					@Override
					public int compare(UserModel o1, UserModel o2) {
						return compareByName(o1, o2);
					}

					public int compareByName(UserModel o1, UserModel o2) {
						// String.compareTo orders by UTF-16 code unit and is case-sensitive, so
						// "Zoe" (Z is 90) sorts before "amy" (a is 97).
						return o1.getNickname().compareTo(o2.getNickname());
					}
				});
				break;
			case R.id.btn_order_time:
				orderNameCheckBox.setChecked(false);
				orderTimeCheckBox.setChecked(true);
				Collections.sort(userList, new Comparator<UserModel>() {
					@Override
					public int compare(UserModel o1, UserModel o2) {
						return compareByTime(o1, o2);
					}

					public int compareByTime(UserModel o1, UserModel o2) {
						// Ascending by last-activity value, so the earliest activity comes first,
						// the same order parseFriendList applies by default.
						return o1.getLastAct().compareTo(o2.getLastAct());
					}
				});
				break;
		}

		adapter.clear();
		adapter.addAll(userList);

		Util.closeProgress();
		adapter.notifyDataSetChanged();
	}

	/**
	 * The success path hands the reply to parseFriendList, which closes the progress dialog. The
	 * error path only closes it, so whatever list was shown stays.
	 */
	private void loadFriends() {
		Util.showProgress(this);
		checkedStates.clear();
		ApiResources.getFriends(this,
				new RobustListener(this) {
					@Override
					public void onSuccess(JSONObject response) {
						parseFriendList(response);
					}
				}, new RobustErrorListener(this) {
					@Override
					public void onErrorResponse(VolleyError error, String errorMsg) {
						Util.closeProgress();
					}
				});
	}

	private void parseFriendList(JSONObject response) {
		// The account is needed to tell which side of each friend record is the current user.
		final IdolAccount account = IdolAccount.getAccount(FriendDeleteActivity.this);
		boolean success = response.optBoolean("success");
		if (success) {
			try {
				// Clearing happens only on a successful reply, so a reload replaces the list
				// instead of appending to it.
				userList.clear();
				JSONObject json = response;
				JSONArray objects = json.getJSONArray("objects");
				Gson gson = IdolGson.createGson();

				for (int i = 0; i < objects.length(); i++) {
					// Each element is deserialised with Gson into a FriendModel that carries both
					// the sender and the receiver.
					FriendModel friend = gson.fromJson(objects.getJSONObject(i).toString(), FriendModel.class);
					UserModel friendUser = friend.sendUser;
					UserModel user = friend.recvUser;

					// Determine which end is 'my friend'
					UserModel friendModel;
					// If the sender's resource URI equals the account's, the friend is the
					// receiver; otherwise the friend is the sender.
					if (friendUser.getResourceUri().equals(account.getUserResourceUri())) {
						friendModel = user;
					} else {
						friendModel = friendUser;
					}
					//친구 유형이 0이거나 친구 상태인 사용자만 목록에 노출한다.
					if (friend.friendType == 0 || friend.isFriend.equals("Y")) {
						// For example, an entry with friendType 1 and isFriend "N" is skipped,
						// while friendType 0 is kept whatever isFriend holds.
						userList.add(friendModel);
					}

				}

				//정렬 방식 디폴트값 설정(접속 시간순)
				Collections.sort(userList, new Comparator<UserModel>() {
					@Override
					public int compare(UserModel o1, UserModel o2) {
						return compareByTime(o1, o2);
					}

					public int compareByTime(UserModel o1, UserModel o2) {
						return o1.getLastAct().compareTo(o2.getLastAct());
					}
				});

				adapter.clear();
				adapter.addAll(userList);

				Util.closeProgress();

				adapter.notifyDataSetChanged();

			} catch (JSONException e) {
				// Thrown when "objects" is missing or is not an array, or when an element is not
				// an object.
				e.printStackTrace();
				Util.closeProgress();
				Toast.makeText(FriendDeleteActivity.this, R.string.error_abnormal_default, Toast.LENGTH_SHORT).show();
			}
		} else {
			Util.closeProgress();
			// On an unsuccessful reply the helper builds the message from the response.
			String errorMsg = ErrorControl.getErrorMessage(FriendDeleteActivity.this, response);
			if (!isFinishing())
				Toast.makeText(FriendDeleteActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Binds one UserModel per friend_delete_item row. The row's checkbox state is read from and
	 * written to the model itself, not kept in the view.
	 */
	public static class Adapter
			extends ArrayAdapter<UserModel> {

		public interface OnDeleteListener {
		}

		/**
		 * These view fields are reassigned on every bindView call, so each one refers only to the
		 * row bound last.
		 */
		private TextView nameView;
		private ImageView photoView;
		private ImageView levelView;
		private TextView favoriteView;
		private TextView voteCountView;
		private TextView lastLoginView;
		private CheckBox checkBox;
		private ImageView emoticonView;

		private Context context2;
		private LayoutInflater inflater2;
		private DisplayImageOptions displayOptions;
		private ImageLoader imageLoader2;

		private OnDeleteListener listener;

		public Adapter(Context context, ImageLoader imageLoader, OnDeleteListener listener) {
			super(context, R.layout.friend_delete_item);
			this.context2 = context;
			this.inflater2 = LayoutInflater.from(context);
			this.imageLoader2 = imageLoader;
			this.displayOptions = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.menu_profile_default2)
					.showImageOnLoading(R.drawable.menu_profile_default2)
					.showImageOnFail(R.drawable.menu_profile_default2)
					.build();
			this.listener = listener;
		}


		@Override
		protected void bindView(View view, final UserModel user, int position) {

			nameView = (TextView) view.findViewById(R.id.name);
			voteCountView = (TextView) view.findViewById(R.id.vote_count);
			favoriteView = (TextView) view.findViewById(R.id.favorite);
			photoView = (ImageView) view.findViewById(R.id.photo);
			checkBox = (CheckBox) view.findViewById(R.id.check);
			levelView = (ImageView) view.findViewById(R.id.level);
			lastLoginView = (TextView) view.findViewById(R.id.last_login);
			emoticonView = (ImageView) view.findViewById(R.id.emoticon);

			IdolModel most = user.getMost();
			// With no favourite idol, or one with an empty name, the row shows the "most
			// favourite: none" text instead of the formatted name.
			if (most == null || TextUtils.isEmpty(user.getMost().getName())) {
				favoriteView.setText(context2.getString(R.string.most_favorite) + " : " + context2.getString(R.string.none));
			} else {
				IdolModel favorite = most;
				// The name is localised on the shared IdolModel before it is read for the format.
				favorite.setLocalizedName(context2);
				String format = context2.getString(R.string.favorite_format);
				favoriteView.setText(String.format(format, favorite.getName()));
			}


			this.nameView.setText(user.getNickname());


			// The level-heart count gets locale grouping first (12345 becomes "12,345" in a US
			// locale), is then wrapped by heart_count_format, and that result is wrapped by
			// level_heart_format.
			String heart = NumberFormat.getNumberInstance(Locale.getDefault()).format(user.getLevelHeart());
			heart = String.format(context2.getString(R.string.heart_count_format), heart);
			heart = String.format(context2.getString(R.string.level_heart_format), heart);
			voteCountView.setText(heart);
			

			String currImageUri = (String) photoView.getTag();
			String imageUrl = user.getImageUrl();
			if (imageUrl != null) {
				// Everything from the last "v=" onward is dropped, so "a.jpg?v=3" becomes
				// "a.jpg?". The stripped URL is both stored as the tag and loaded.
				int idx = imageUrl.lastIndexOf("v=");
				if (idx >= 0) {
					imageUrl = imageUrl.substring(0, idx);
				}
			}
			// A recycled row that already shows the same image, ignoring the version suffix, is
			// not reloaded.
			if (currImageUri == null || !currImageUri.equals(imageUrl)) {
				photoView.setTag(imageUrl);
				ImageViewAware imageAware = new ImageViewAware(photoView, false);
				imageLoader2.displayImage(imageUrl, imageAware, displayOptions);
			}
			
			levelView.setImageBitmap(Util.getLevelImage(context2, user));

			// The last-activity date is formatted with the pattern taken from the default locale's
			// medium date style.
			SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
			String locals = sdf.toLocalizedPattern();
			String dateStr = new SimpleDateFormat(locals).format(user.getLastAct());

			lastLoginView.setText(context2.getResources().getString(R.string.last_login) + " : " + dateStr);

			checkBox.setTag(position);
			// Set on every bind so that a recycled checkbox shows this user's flag rather than the
			// previous row's.
			checkBox.setChecked(user.getDeleteChecked());

			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					Integer pos = (Integer) view.getTag();

					// Only the bound user's flag changes; no notify is needed because the checkbox
					// already displays the new state.
					user.setDeleteChecked(!user.getDeleteChecked());
				}
			});

			if (user.getEmoticon() != null && user.getEmoticon().getEmojiUrl() != null) {
				emoticonView.setVisibility(View.VISIBLE);
				imageLoader2.displayImage(user.getEmoticon().getEmojiUrl(), emoticonView);
			} else {
				// Hidden explicitly so that a recycled row does not keep another user's emoticon.
				emoticonView.setVisibility(View.GONE);
			}
		}
	}
}
