/*
 * Searches users by the typed nickname and lists the results in a FriendsAdapter, which is given
 * the users list when it is created. search replaces the result set on each success. addFriend is
 * called from a row and is guarded by the requesting flag, so only one friend request is in flight
 * at a time. Errors from either call show as a toast or dialog and remove no rows.
 */
package net.ib.mn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;
import com.google.gson.Gson;

import java.util.ArrayList;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.adapter.FriendsAdapter;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.model.UserModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds users by nickname and sends friend requests. A sent request removes the row and makes the
 * result 500, so the friends screen reloads.
 */
public class FriendAddActivity extends BaseActivity {
	private EditText searchInput;
	private View emptyView;
	private FriendsAdapter adapter;
	private final ArrayList<UserModel> users = new ArrayList<>();
	/**
	 * True while a friend request is in flight; both the reply callback and the error callback
	 * clear it, so the next tap is accepted.
	 */
	private boolean requesting;

	public static Intent createIntent(Context context) {
		return new Intent(context, FriendAddActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screens_friend_add);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.screens_title_friend_add);
		}

		searchInput = (EditText) findViewById(R.id.screens_search_input);
		emptyView = findViewById(R.id.empty);
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.screens_user_list);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		adapter = new FriendsAdapter(this, IdolAccount.getAccount(this), users);
		recyclerView.setAdapter(adapter);

		findViewById(R.id.screens_btn_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
	}

	private void search() {
		// Trimmed, so input made only of spaces counts as empty and sends nothing.
		String keyword = searchInput.getText().toString().trim();
		if (TextUtils.isEmpty(keyword)) {
			Toast.makeText(this, R.string.screens_search_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		Util.showProgress(this);
		ApiResources.searchUsers(this, keyword, new RobustListener(this) {
			@Override
			public void onSuccess(JSONObject response) {
				Util.closeProgress();
				if (!response.optBoolean("success")) {
					Toast.makeText(FriendAddActivity.this, ErrorControl.getErrorMessage(FriendAddActivity.this, response),
							Toast.LENGTH_SHORT).show();
					return;
				}
				ArrayList<UserModel> found = new ArrayList<>();
				IdolAccount account = IdolAccount.getAccount(FriendAddActivity.this);
				Gson gson = IdolGson.createGson();
				try {
					JSONArray objects = response.getJSONArray("objects");
					for (int i = 0; i < objects.length(); i++) {
						UserModel user = gson.fromJson(objects.getJSONObject(i).toString(), UserModel.class);
						// The signed-in user is never offered as a friend.
						if (account != null && user.getResourceUri() != null
								&& user.getResourceUri().equals(account.getUserResourceUri())) {
							continue;
						}
						found.add(user);
					}
				} catch (JSONException e) {
					// On a parse error, the users read before the bad element are still shown.
					e.printStackTrace();
				}
				// The list the adapter was built with is emptied first, so the previous results
				// are not kept.
				users.clear();
				adapter.addFriends(found);
				// An empty result shows the empty view; this includes a reply that held only the
				// signed-in user.
				emptyView.setVisibility(found.isEmpty() ? View.VISIBLE : View.GONE);
			}
		}, new RobustErrorListener(this) {
			@Override
			public void onErrorResponse(VolleyError error, String errorMsg) {
				Util.closeProgress();
				Toast.makeText(FriendAddActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Called from a FriendsAdapter row's add button.
	 */
	public void addFriend(final UserModel user, final int position) {
		// A second tap while a request is pending is ignored, with no message.
		if (requesting) {
			return;
		}
		requesting = true;
		Util.showProgress(this);
		ApiResources.requestFriend(this, user.getId(), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				requesting = false;
				Util.closeProgress();
				// The flag and the progress dialog are reset first, so a closing screen does not
				// leave them set, but no dialog is shown on it.
				if (isFinishing()) {
					return;
				}
				if (response.optBoolean("success")) {
					setResult(500);
					// The row is removed only if the same user object still sits at that position;
					// a new search in the meantime may have replaced the list.
					if (position >= 0 && position < users.size() && users.get(position) == user) {
						adapter.removeItem(position);
					}
					Util.showDialog(FriendAddActivity.this, null, getString(R.string.friend_request_sent),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Util.closeDialog();
								}
							});
				} else {
					Util.showDialog(FriendAddActivity.this, null,
							ErrorControl.getErrorMessage(FriendAddActivity.this, response),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Util.closeDialog();
								}
							});
				}
			}
		}, new RobustErrorListener(this) {
			@Override
			public void onErrorResponse(VolleyError error, String errorMsg) {
				requesting = false;
				Util.closeProgress();
				Toast.makeText(FriendAddActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
