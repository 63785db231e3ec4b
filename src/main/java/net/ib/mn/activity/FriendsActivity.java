/*
 * Fetches the friends response, saves its text for the other friend screens, and then parseFriends
 * splits the rows into accepted friends and incoming requests and fills the adapter, with requests
 * first. The incomingRequests set is shared by reference with the adapter, which shows accept and
 * decline buttons only on rows whose user id is in it. Answering goes through answerRequest, which
 * reloads everything on success. parseFriends also refills the heart history list and description
 * read through the two getters, and hides the history button when the list is empty.
 */
package net.ib.mn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;
import com.google.gson.Gson;
import com.idol.app.IdolApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.addon.ArrayAdapter;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.dialog.HeartHistoryDialogFragment;
import net.ib.mn.model.FriendModel;
import net.ib.mn.model.HeartHistoryModel;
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

/**
 * The user's friends. Lists accepted friends from getFriends, and the requests other users sent,
 * which can be accepted or declined here; opens the add, waiting and delete screens; those screens read the same response from the shared "friends" holder entry, and a
 * 500 result from them reloads the list. Hearts received from friends are shown by
 * HeartHistoryDialogFragment, which reads them from this activity.
 */
public class FriendsActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * One request code serves the add, waiting and delete screens, so a 500 result from any of
	 * them triggers a reload.
	 */
	private static final int REQUEST_CHANGE = 100;

	private ListView listView;
	private View emptyView;
	private View heartHistoryButton;
	private Adapter adapter;
	/** Ids of the users whose friend request to this account waits for an answer. */
	private final Set<Integer> incomingRequests = new HashSet<>();

	/**
	 * Refilled on each load; getHeartHistories returns this list itself, not a copy.
	 */
	private final List<HeartHistoryModel> heartHistories = new ArrayList<>();
	private String heartHistoryDescription;

	public static Intent createIntent(Context context) {
		return new Intent(context, FriendsActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screens_friends);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.screens_title_friends);
		}

		listView = (ListView) findViewById(android.R.id.list);
		emptyView = findViewById(R.id.empty);
		heartHistoryButton = findViewById(R.id.screens_btn_heart_history);

		// incomingRequests is passed by reference, so when parseFriends refills it later, that
		// changes which rows show request buttons.
		adapter = new Adapter(this, IdolApplication.getInstance(this).getGlobalImageLoader(), incomingRequests);
		listView.setAdapter(adapter);
		listView.setEmptyView(emptyView);

		findViewById(R.id.screens_btn_add_friend).setOnClickListener(this);
		findViewById(R.id.screens_btn_waiting).setOnClickListener(this);
		findViewById(R.id.screens_btn_delete).setOnClickListener(this);
		heartHistoryButton.setOnClickListener(this);

		loadFriends();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.screens_btn_add_friend) {
			startActivityForResult(FriendAddActivity.createIntent(this), REQUEST_CHANGE);
		} else if (id == R.id.screens_btn_waiting) {
			startActivityForResult(FriendWaitingActivity.createIntent(this), REQUEST_CHANGE);
		} else if (id == R.id.screens_btn_delete) {
			startActivityForResult(FriendDeleteActivity.createIntent(this), REQUEST_CHANGE);
		} else if (id == R.id.screens_btn_heart_history) {
			// The dialog reads its data from this activity, so it shows whatever the last load
			// stored.
			HeartHistoryDialogFragment.newInstance().show(getSupportFragmentManager(), "heart_history");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The add, waiting and delete screens report a change with 500.
		if (requestCode == REQUEST_CHANGE && resultCode == 500) {
			loadFriends();
		}
	}

	public Collection<HeartHistoryModel> getHeartHistories() {
		return heartHistories;
	}

	public String getHeartHistoryDescription() {
		return heartHistoryDescription;
	}

	private void loadFriends() {
		// Also called after an answered request or a 500 result; each call reads the whole list
		// again rather than patching it.
		Util.showProgress(this);
		ApiResources.getFriends(this, new RobustListener(this) {
			@Override
			public void onSuccess(JSONObject response) {
				Util.closeProgress();
				if (response.optBoolean("success")) {
					// The other friend screens read this copy instead of loading again.
					ExtendedDataHolder.getSharedHolder().putData("friends", response.toString());
					// Stored before parsing, so the saved text is the full server reply even if
					// parsing stops early.
					parseFriends(response);
				} else {
					Toast.makeText(FriendsActivity.this, ErrorControl.getErrorMessage(FriendsActivity.this, response),
							Toast.LENGTH_SHORT).show();
				}
			}
		}, new RobustErrorListener(this) {
			@Override
			public void onErrorResponse(VolleyError error, String errorMsg) {
				Util.closeProgress();
				Toast.makeText(FriendsActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void parseFriends(JSONObject response) {
		IdolAccount account = IdolAccount.getAccount(this);
		Gson gson = IdolGson.createGson();
		List<UserModel> friends = new ArrayList<>();
		List<UserModel> incoming = new ArrayList<>();
		try {
			JSONArray objects = response.getJSONArray("objects");
			for (int i = 0; i < objects.length(); i++) {
				FriendModel friend = gson.fromJson(objects.getJSONObject(i).toString(), FriendModel.class);
				// Same rule as the delete screen: type 0 or accepted rows are friends, and the
				// side that is not this account is the friend.
				boolean sentByMe = account != null && friend.sendUser != null
						&& friend.sendUser.getResourceUri().equals(account.getUserResourceUri());
				// sentByMe is false when there is no account or no sender. For example, a row with
				// type 1, isFriend N and another user as the sender is an incoming request; the
				// same row sent by this account matches neither branch and is not listed.
				if (friend.friendType == 0 || "Y".equals(friend.isFriend)) {
					friends.add(sentByMe ? friend.recvUser : friend.sendUser);
				} else if (!sentByMe && friend.sendUser != null) {
					// A request to this account: listed first, with accept and decline.
					incoming.add(friend.sendUser);
				}
			}
		} catch (JSONException e) {
			// Rows parsed before the error are still listed, and the heart histories below are
			// still read.
			e.printStackTrace();
		}

		heartHistories.clear();
		JSONArray histories = response.optJSONArray("heart_histories");
		if (histories != null) {
			for (int i = 0; i < histories.length(); i++) {
				JSONObject history = histories.optJSONObject(i);
				if (history != null) {
					heartHistories.add(gson.fromJson(history.toString(), HeartHistoryModel.class));
				}
			}
		}
		// isNull is true both for a missing key and for JSON null, and either one gives a null
		// description.
		heartHistoryDescription = response.isNull("heart_history_description")
				? null : response.optString("heart_history_description");
		heartHistoryButton.setVisibility(heartHistories.isEmpty() ? View.GONE : View.VISIBLE);

		// Rebuilt before the adapter is refilled, so the new rows bind against the new set.
		incomingRequests.clear();
		for (UserModel user : incoming) {
			incomingRequests.add(user.getId());
		}
		adapter.clear();
		// Incoming requests are added before friends so that they sit at the top.
		adapter.addAll(incoming);
		adapter.addAll(friends);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Answers the request that user sent; the list is then loaded again.
	 */
	private void answerRequest(UserModel user, boolean accept) {
		// accept chooses between accepting and declining; the list reloads only when the server
		// reports success, and a refusal just shows a toast.
		Util.showProgress(this);
		ApiResources.answerFriendRequest(this, user.getId(), accept, new RobustListener(this) {
			@Override
			public void onSuccess(JSONObject response) {
				Util.closeProgress();
				if (response.optBoolean("success")) {
					loadFriends();
				} else {
					Toast.makeText(FriendsActivity.this, ErrorControl.getErrorMessage(FriendsActivity.this, response),
							Toast.LENGTH_SHORT).show();
				}
			}
		}, new RobustErrorListener(this) {
			@Override
			public void onErrorResponse(VolleyError error, String errorMsg) {
				Util.closeProgress();
				Toast.makeText(FriendsActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Holds the activity's incomingRequests set, not a copy, and casts its context back to
	 * FriendsActivity to answer requests, so it must be created with that activity as its context.
	 */
	private static class Adapter extends ArrayAdapter<UserModel> {
		private final ImageLoader imageLoader;
		private final Set<Integer> incomingRequests;

		Adapter(Context context, ImageLoader imageLoader, Set<Integer> incomingRequests) {
			super(context, R.layout.item_screens_friend);
			this.imageLoader = imageLoader;
			this.incomingRequests = incomingRequests;
		}

		@Override
		protected void bindView(View view, final UserModel user, int position) {
			TextView nameView = (TextView) view.findViewById(R.id.name);
			TextView favoriteView = (TextView) view.findViewById(R.id.favorite);
			ImageView photoView = (ImageView) view.findViewById(R.id.photo);

			nameView.setText(user.getNickname());
			IdolModel most = user.getMost();
			// A missing most idol, or one with an empty name, shows the most-favourite label
			// followed by none.
			if (most == null || TextUtils.isEmpty(most.getName())) {
				favoriteView.setText(getContext().getString(R.string.most_favorite) + " : " + getContext().getString(R.string.none));
			} else {
				// Localised before formatting, so the formatted text uses the localised name.
				most.setLocalizedName(getContext());
				favoriteView.setText(String.format(getContext().getString(R.string.favorite_format), most.getName()));
			}
			imageLoader.displayImage(user.getImageUrl(), photoView);

			// Rows are reused, so both buttons are set on every bind.
			View requestButtons = view.findViewById(R.id.screens_request_buttons);
			// Only users whose id is in the shared set get the buttons; each listener captures
			// this row's user.
			if (incomingRequests.contains(user.getId())) {
				requestButtons.setVisibility(View.VISIBLE);
				view.findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((FriendsActivity) getContext()).answerRequest(user, true);
					}
				});
				view.findViewById(R.id.btn_decline).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((FriendsActivity) getContext()).answerRequest(user, false);
					}
				});
			} else {
				requestButtons.setVisibility(View.GONE);
			}
		}
	}
}
