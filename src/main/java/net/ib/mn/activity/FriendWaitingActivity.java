/*
 * Lists friend requests that the current user sent and that are still pending, and lets each one
 * be cancelled with its row's button. Data comes either from a JSON string cached in the shared
 * holder under "friends" or from getFriends, and parseFriendList turns it directly into adapter
 * rows. A row's delete button calls the OnDeleteListener given to the adapter. That listener sends
 * cancelFriendRequest and, on success, removes the matching row from the adapter.
 */
package net.ib.mn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.idol.app.IdolApplication;
import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;
import java.util.List;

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
// 친구신청대기 액티비티 담당
////////////////////////////////////////////////////////////////////////////
public class FriendWaitingActivity extends BaseActivity {
	/**
	 * Rows live only in the adapter; parseFriendList and the cancel callback add and remove them
	 * there.
	 */
	private List<UserModel> friendList = new ArrayList<>();

	private ListView listView;
	private View emptyView;

	private Adapter adapter;

	/**
	 * Read once in onCreate and used by parseFriendList to recognise requests the current user
	 * sent, so it must be set before either load path runs.
	 */
	private IdolAccount account;

	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context, FriendWaitingActivity.class);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_waiting);

		emptyView = findViewById(R.id.empty);

		listView = (ListView) findViewById(R.id.list);

		account = IdolAccount.getAccount(FriendWaitingActivity.this);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(R.string.cancel_friend_request);

		ImageLoader imageLoader = IdolApplication.getInstance(this).getGlobalImageLoader();
		adapter = new Adapter(this, imageLoader, new Adapter.OnDeleteListener() {
			@Override
			public void onDelete(final UserModel user, View view) {

				// Result code 500 is set before the request, so the caller receives it even if the
				// cancellation fails.
				Util.showProgress(FriendWaitingActivity.this);
				setResult(500);
				ApiResources.cancelFriendRequest(FriendWaitingActivity.this, user.getId(),
						new RobustListener(FriendWaitingActivity.this) {
							@Override
							public void onSuccess(JSONObject response) {
								Util.closeProgress();
								// Only the first row whose id matches the cancelled user is
								// removed; the loop stops there.
								for (UserModel model : adapter.getItems()) {
									if (model.getId() == user.getId()) {
										adapter.remove(model);
										break;
									}
								}

								adapter.notifyDataSetChanged();
							}
						}, new RobustErrorListener(FriendWaitingActivity.this) {
							@Override
							public void onErrorResponse(VolleyError error,
														String errorMsg) {
								Util.closeProgress();
								// No toast is shown once the activity is finishing.
								if (!isFinishing())
									Toast.makeText(FriendWaitingActivity.this,
											errorMsg, Toast.LENGTH_SHORT).show();
							}
						});
			}
		});

		listView.setAdapter(adapter);

		ExtendedDataHolder holder = ExtendedDataHolder.getSharedHolder();
		// A cached response is used when the key exists and holds a non-null string; otherwise the
		// list is fetched. If the cached string fails to parse, only the stack trace is printed.
		if (holder.hasData("friends")) {
			String response = (String) holder.getData("friends");
			if(response != null) {
				try {
					JSONObject json = new JSONObject(response);
					parseFriendList(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				loadFriends();
			}
		} else {
			loadFriends();
		}
	}

	/**
	 * Success goes through parseFriendList, which closes the progress dialog. An error only closes
	 * it and leaves the list as it was.
	 */
	private void loadFriends() {
		Util.showProgress(this);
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
		// The progress dialog is closed and the rows are cleared before the reply is checked, so
		// an unsuccessful reply also leaves the list empty.
		Util.closeProgress();
		adapter.clear();
		try {

			boolean success = response.optBoolean("success");
			if (success) {
				JSONObject json = response;
				JSONArray objects = json.getJSONArray("objects");
				Gson gson = IdolGson.createGson();

				for (int i = 0; i < objects.length(); i++) {
					FriendModel friend = gson.fromJson(objects.getJSONObject(i).toString(), FriendModel.class);
					UserModel friendUser = friend.sendUser;
					UserModel user = friend.recvUser;

					friendUser.getResourceUri().equals(account.getUserResourceUri());
					// A request is kept only if the current account sent it and isFriend is "N".
					// The row then shows the receiver; requests received from others are skipped.
					if(friendUser.getResourceUri().equals(account.getUserResourceUri()) && friend.isFriend.equals("N")) {
						adapter.add(user);
					}
				}
				
				// Once registered, the ListView shows the empty view only while the adapter has no
				// rows.
				emptyView.setVisibility(View.VISIBLE);
				listView.setEmptyView(emptyView);

				adapter.notifyDataSetChanged();

			} else {
				String errorMsg = ErrorControl.getErrorMessage(FriendWaitingActivity.this, response);
				// A parse error below clears the rows, shows the empty view and an error message.
				Toast.makeText(FriendWaitingActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
			}

		} catch (JsonSyntaxException | JSONException e) {
			// JsonSyntaxException comes from Gson on a malformed element, and JSONException comes
			// from a missing or non-array "objects".
			e.printStackTrace();
			adapter.clear();
			emptyView.setVisibility(View.VISIBLE);
			listView.setEmptyView(emptyView);
			adapter.notifyDataSetChanged();
			Toast.makeText(FriendWaitingActivity.this,
					ErrorControl.getErrorMessage(FriendWaitingActivity.this, response),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Binds one UserModel per friend_waiting_item row and forwards delete-button taps to the
	 * OnDeleteListener passed in.
	 */
	public static class Adapter extends ArrayAdapter<UserModel> {

		public interface OnDeleteListener {
			void onDelete(UserModel userModel, View view);
		}

		/**
		 * These view fields are reassigned on every bindView call, so each one refers only to the
		 * row bound last.
		 */
		private TextView nameView;
		private ImageView photoView;
		private ImageView levelView;
		private TextView favoriteView;
		private Button deleteButton;
		private ImageView emoticonView;

		private Context context3;
		private LayoutInflater inflater3;
		private DisplayImageOptions displayOptions;
		private ImageLoader imageLoader3;

		private OnDeleteListener listener;

		public Adapter(Context context, ImageLoader imageLoader, OnDeleteListener listener) {
			super(context, R.layout.friend_waiting_item);
			this.context3 = context;
			this.inflater3 = LayoutInflater.from(context);
			this.imageLoader3 = imageLoader;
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
			favoriteView = (TextView) view.findViewById(R.id.favorite);
			photoView = (ImageView) view.findViewById(R.id.photo);
			deleteButton = (Button) view.findViewById(R.id.btn_delete);
			levelView = (ImageView) view.findViewById(R.id.level);
			emoticonView = (ImageView) view.findViewById(R.id.emoticon);

			IdolModel most = user.getMost();
			// With no favourite idol, or one with an empty name, the row shows the "none" text
			// instead of the formatted name.
			if (most == null || TextUtils.isEmpty(user.getMost().getName())) {
				favoriteView.setText(context3.getString(R.string.most_favorite) + " : " + context3.getString(R.string.none));
			} else {
				IdolModel favorite = most;
				favorite.setLocalizedName(context3);
				String format = context3.getString(R.string.favorite_format);
				favoriteView.setText(String.format(format, favorite.getName()));
			}


			// The listener is set again on each bind so that a recycled button always cancels the
			// user bound to it now.
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					listener.onDelete(user, view);
				}
			});


			this.nameView.setText(user.getNickname());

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
				imageLoader3.displayImage(imageUrl, imageAware, displayOptions);
			}
			
			levelView.setImageBitmap(Util.getLevelImage(context3, user));

			if (user.getEmoticon() != null && user.getEmoticon().getEmojiUrl() != null) {
				emoticonView.setVisibility(View.VISIBLE);
				imageLoader3.displayImage(user.getEmoticon().getEmojiUrl(), emoticonView);
			} else {
				// Hidden explicitly so that a recycled row does not keep another user's emoticon.
				emoticonView.setVisibility(View.GONE);
			}
		}
	}
}
