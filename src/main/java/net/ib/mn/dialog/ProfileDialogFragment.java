/*
 * Shows another user's profile in a dialog. The user and a resource URI arrive through the
 * arguments bundle, and the friendship record is fetched once the activity exists. When that
 * lookup returns, bindData fills the profile views and swaps the progress view for the body. The
 * fetched record becomes friendInfo, which updateFriendButton and requestFriend both read: the
 * first picks the friend button image and the second decides whether a request may be sent. Clicks
 * go through onClick to dismissal, a friend request guarded by the requesting flag, or a gift flow
 * that loads the current account's own record before opening PresentHeartDialogFragment.
 */
package net.ib.mn.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.idol.app.IdolApplication;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.NumberFormat;
import java.util.Locale;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.model.FriendModel;
import net.ib.mn.model.IdolModel;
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
 * 사용자 프로필 다이얼로그 (친구추가/선물하트)
 */
public class ProfileDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    /**
     * Read from the arguments in onActivityCreated before the friend lookup starts; bindData,
     * updateFriendButton, requestFriend and requestGift all dereference it.
     */
    private UserModel user;
    /**
     * The success handler of the friend lookup makes this visible and hides progressView only
     * after bindData has filled the views.
     */
    private View bodyView;
    private View progressView;
    private ImageView photoView;
    private TextView nameText;
    private TextView favoriteText;
    private TextView groupText;
    private Button confirmButton;
    private TextView voteCountText;
    private ImageView levelImage;
    private ImageView friendButton;
    private ImageButton giftButton;
    private ImageView emoticonImage;
    private TextView levelText;

    private String idoResourceUri;

    /**
     * 친구정보.
     */
    private FriendModel friend;

    /**
     * 친구정보..
     */
    private IdolAccount.Friend friendInfo;

    /**
     * 친구추가 요청 중 중복방지용.
     */
    private boolean requesting = false;

    /**
     * 생성자
     * @return 생성된 fragment
     */
    public static ProfileDialogFragment newInstance(UserModel user, String idoResourceUri){
        // Both values go into the arguments bundle so they come back if the fragment is recreated;
        // the user is read in onActivityCreated and the URI in bindData.
        ProfileDialogFragment dialog = new ProfileDialogFragment();
        dialog.setStyle(STYLE_NO_TITLE, 0);
        Bundle bundle = new Bundle();
        bundle.putSerializable("user", user);
        bundle.putSerializable("ido_resource_uri", idoResourceUri);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_profile, container, false);
    }

    /**
     * Only looks up views and wires click targets here; their content is filled later by bindData,
     * once the friend lookup has answered.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bodyView = view.findViewById(R.id.body);
        progressView = view.findViewById(R.id.progress);

        photoView = (ImageView) view.findViewById(R.id.photo);
        levelText = (TextView) view.findViewById(R.id.tv_level);
        nameText = (TextView) view.findViewById(R.id.name);
        favoriteText = (TextView) view.findViewById(R.id.favorite);
        groupText = (TextView) view.findViewById(R.id.group);
        confirmButton = (Button) view.findViewById(R.id.btn_confirm);
        voteCountText = (TextView) view.findViewById(R.id.vote_count);
        levelImage = (ImageView) view.findViewById(R.id.level);
        friendButton = (ImageView) view.findViewById(R.id.friend_btn);
        giftButton = (ImageButton) view.findViewById(R.id.gift_btn);
        emoticonImage = (ImageView) view.findViewById(R.id.emoticon);

        // The fragment itself listens for all three buttons, and onClick tells them apart by view
        // id.
        confirmButton.setOnClickListener(this);
        friendButton.setOnClickListener(this);
        giftButton.setOnClickListener(this);
    }

    /**
     * Reads the user and starts the friendship lookup; on success the body is bound and shown, on
     * error a toast appears and the dialog closes.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This must happen before the request below, since both its callback and bindData read the
        // user field.
        user = (UserModel) getArguments().getSerializable("user");

        ApiResources.getFriend(getActivity(),
                user.getId(),
                new RobustListener(getBaseActivity()) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // The reply can arrive after the dialog is gone, so no views are touched
                        // when the fragment is detached or has no activity.
                        if (isDetached() || getBaseActivity() == null) {
                            return;
                        }
                        // When success is false, friendInfo stays null, which later maps to
                        // NOT_FRIEND; the profile body is still bound below.
                        if (response.optBoolean("success")) {
                            JSONArray objects = response.optJSONArray("objects");
                            Gson gson = IdolGson.createGson();
                            // Only the first object of the returned array is used as the
                            // friendship record.
                            friend = gson.fromJson(objects.optJSONObject(0).toString(),FriendModel.class);
                            UserModel sendUser = friend.sendUser;
                            UserModel recvUser = friend.recvUser;
                            // The record holds both sides of the request; the side that is not the
                            // logged-in account is kept. If the account sent the request, sendUser
                            // matches the account URI and is replaced by recvUser; if the other
                            // user sent it, sendUser is kept as is.
                            if (sendUser.getResourceUri().equals(IdolAccount.getAccount(getActivity()).getUserResourceUri())) {
                                sendUser = recvUser;
                            }

                            // friendType 이 0 이거나 수락(Y)된 경우는 친구, 그 외는 대기중
                            if (friend.friendType == 0 || friend.isFriend.equals("Y")) {
                                friendInfo = new IdolAccount.Friend(sendUser, IdolAccount.FriendType.FRIEND);
                            } else {
                                friendInfo = new IdolAccount.Friend(sendUser, IdolAccount.FriendType.WAITING);
                            }
                        }
                        // Runs whether or not the lookup reported success, so the profile is
                        // always shown after a successful HTTP response.
                        bindData();
                        progressView.setVisibility(View.GONE);
                        bodyView.setVisibility(View.VISIBLE);
                    }
                },
                new RobustErrorListener(getBaseActivity()) {
                    @Override
                    public void onErrorResponse(VolleyError error, String errorMessage) {
                        // 받아오는 중 에러가 나면 토스트로 알리고 다이얼로그를 닫는다.
                        if (isDetached() || getBaseActivity() == null) {
                            return;
                        }
                        // The message from RobustErrorListener is appended to the toast text
                        // before the dialog closes itself.
                        Toast.makeText(getBaseActivity(), "Failed to load profile " + errorMessage, Toast.LENGTH_SHORT).show();
                        dismiss();
                    }
                });
    }

    /**
     * 사용자 정보를 표시한다.
     */
    private void bindData() {
        idoResourceUri = (String) getArguments().getSerializable("ido_resource_uri");

        IdolApplication app = IdolApplication.getInstance(getActivity());
        // The same default profile drawable is used both when the image URL is empty and when
        // loading fails.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.menu_profile_default2)
                .showImageOnFail(R.drawable.menu_profile_default2)
                .build();

        // The photo is loaded through the application's global profile image loader, not the
        // ImageLoader singleton used for the emoticon below.
        app.getGlobalProfileImageLoader().displayImage(user.getImageUrl(), photoView, options);

        nameText.setText(user.getNickname());

        // Stays empty only in the branch without a favorite, where favoriteText is hidden anyway.
        String favoriteName = "";
        if(user.getMost() != null && !TextUtils.isEmpty(user.getMost().getName())) {
            // If any call in this block throws NullPointerException (for example a null type), the
            // favorite falls back to the unsplit name and groupText keeps whatever state it
            // already had.
            try {
                // Runs before any getName() in this block, so the type and underscore checks see
                // the name as it is after this call.
                user.getMost().setLocalizedName(getActivity());
                if (user.getMost().getType().contains("G")) { // 그룹이 최애인 경우
                    favoriteName = user.getMost().getName();
                    groupText.setVisibility(View.GONE);
                } else if (user.getMost().getName().contains("_")) { // case. AKB48_걸즈임팩트
                    // The name is split at the first underscore. For example, "X_Y_Z" gives the
                    // favorite "X" and the group "Y_Z".
                    favoriteName = user.getMost().getName().split("_")[0];
                    // The substring skips the favorite part plus one character for the underscore
                    // itself; for "X_Y_Z" the favorite "X" has length 1, so the group starts at
                    // index 2 and reads "Y_Z".
                    groupText.setText(user.getMost().getName().substring(favoriteName.length() + 1));
                    groupText.setVisibility(View.VISIBLE);
                } else { // 그룹없는 아이돌 AKB48
                    favoriteName = user.getMost().getName();
                }
            } catch (NullPointerException e) {
                favoriteName = user.getMost().getName();
            }
        } else { // 최애정보가 없는 사용자
            // Users without a favorite get the empty-most text in the group line instead of a
            // favorite name.
            favoriteText.setVisibility(View.GONE);
            groupText.setVisibility(View.VISIBLE);
            groupText.setText(getString(R.string.empty_most));
        }
        favoriteText.setText(favoriteName);

        // The level heart count is grouped by the default locale (12345 becomes "12,345" in an
        // English locale), then wrapped by heart_count_format and that result by
        // level_heart_format.
        String heartCount = NumberFormat.getNumberInstance(Locale.getDefault())
                .format(user.getLevelHeart());
        heartCount = String.format(getString(R.string.heart_count_format), heartCount);
        voteCountText.setText(String.format(getString(R.string.level_heart_format), heartCount));

        // The level badge bitmap is built by Util.levelImage from the user model.
        levelImage.setImageBitmap(Util.levelImage(getBaseActivity(), user));

        // The emoticon is shown only when both the emoticon and its URL are non-null; otherwise
        // its view is hidden.
        if(user.getEmoticon() != null && user.getEmoticon().getEmojiUrl() != null) {
            emoticonImage.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(user.getEmoticon().getEmojiUrl(), emoticonImage);
        } else {
            emoticonImage.setVisibility(View.GONE);
        }

        // 하트가 30인 경우 정보를 숨김(최애, 레벨하트)
        if (user.getHeart() == 30) {
            favoriteText.setVisibility(View.GONE);
            groupText.setVisibility(View.GONE);
            voteCountText.setVisibility(View.GONE);
        }

        // Called last, after friendInfo has been set by the lookup callback, so the button
        // reflects the fetched friendship state.
        updateFriendButton();
    }

    /**
     * 친구 버튼 상태를 갱신한다.
     */
    private void updateFriendButton() {
        // 선물 버튼은 숨기고, 친구 버튼은 친구 상태에 따라서 설정
        giftButton.setVisibility(View.GONE);

        // With no account, no user or no account user model, the friend button is hidden and
        // nothing else is set up; the gift button is already hidden by then.
        IdolAccount account = IdolAccount.getAccount(getBaseActivity());
        if (account == null
                || user == null
                || account.getUserModel() == null) {
            friendButton.setVisibility(View.GONE);
            return;
        }

        IdolModel userMost = user.getMost();
        IdolModel accountMost = account.getMost();

        if (userMost != null) {
            userMost.setLocalizedName(getActivity());
        }

        if (accountMost != null) {
            accountMost.setLocalizedName(getActivity());
        }

        // Users compare by id; on one's own profile the friend button is hidden.
        if (user.getId() == account.getUserModel().getId()) {
            friendButton.setVisibility(View.GONE);
        } else {
            friendButton.setVisibility(View.VISIBLE);
            int resource = -1;
            // A null friendInfo (failed or unsuccessful lookup) is treated as NOT_FRIEND, showing
            // the request button.
            IdolAccount.FriendType type = (friendInfo == null)? IdolAccount.FriendType.NOT_FRIEND: friendInfo.type;
            switch(type) {
                case FRIEND:
                    resource = R.drawable.btn_friend_friend_already;
                     break;
                case NOT_FRIEND:
                    resource = R.drawable.btn_friend_request;
                    break;
                case WAITING:
                    resource = R.drawable.btn_friend_friend_standby;
                    break;
            }

            friendButton.setBackgroundResource(resource);
        }
    }

    /**
     * Dispatches by view id: confirm closes, friend sends a request, gift starts the present flow.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_confirm) {
            dismiss();
        } else if (v.getId() == R.id.friend_btn) {
            requestFriend();
        } else if (v.getId() == R.id.gift_btn) {
            //요청
            requestGift();
        }
    }

    /**
     * The window size is set in onStart because by then the dialog's window exists.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // 290dp converted to pixels at the device density, for example 870px at density 3.0;
            // the height wraps the content.
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 290, getResources().getDisplayMetrics());
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * 친구 추가 요청을 보낸다.
     */
    private void requestFriend() {
        // The flag is set just before the network call and cleared in the success, failure and
        // error paths, so repeated taps while a request is in flight do nothing.
        if (this.requesting) {
            return;
        }

        IdolAccount account = IdolAccount.getAccount(getBaseActivity());
        // Without an account the tap is ignored silently.
        if (account == null) {
            return;
        }

        // Uses the same null-to-NOT_FRIEND mapping as updateFriendButton, so the message shown
        // matches the button image.
        IdolAccount.FriendType type = (friendInfo == null)?IdolAccount.FriendType.NOT_FRIEND:friendInfo.type;
        if (type == IdolAccount.FriendType.FRIEND) {
            //이미 친구 인 경우
            Util.showDialog(getBaseActivity(), null, getString(R.string.error_8003),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Util.closeDialog();
                        }
                    });
            return;
        }

        if (type == IdolAccount.FriendType.WAITING) {
            // 처리중인 경우
            Util.showDialog(getBaseActivity(), null, getString(R.string.error_8002),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Util.closeDialog();
                        }
                    });
            return;
        }

        // The progress indicator is shown here and closed in each response path before any message
        // dialog.
        Util.showProgress(getBaseActivity());
        this.requesting = true;
        ApiResources.requestFriend(getActivity(),
                user.getId(),
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        // The response is cast to JSONObject and handled in the helper below.
                        handleResponse((JSONObject) response);
                    }

                    public void handleResponse(JSONObject response) {
                        if (response.optBoolean("success")){
                            // 친구 요청이 성공한 경우
                            requesting = false;
                            Util.closeProgress();
                            // The flag and progress are reset before this check, so they are
                            // cleared even when the fragment is already gone.
                            if (isDetached() || getBaseActivity() == null) {
                                return;
                            }
                            Util.showDialog(getBaseActivity(), null, getString(R.string.friend_request_sent),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // On confirmation the button is refreshed, the message
                                        // dialog closed and this dialog dismissed, in that order.
                                        updateFriendButton();
                                        Util.closeDialog();
                                        dismiss();
                                    }
                                });
                        } else {
                            requesting = false;
                            Util.closeProgress();
                            if (isDetached() || getBaseActivity() == null) {
                                return;
                            }
                            // The text shown is derived from the failed response by ErrorControl.
                            String errorMessage = ErrorControl.getErrorMessage(getBaseActivity(), response);
                            Util.showDialog(getBaseActivity(), null, errorMessage,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Util.closeDialog();
                                        }
                                    });
                        }
                    }
                },
                new RobustErrorListener(getBaseActivity(), this) {
                    @Override
                    public void onErrorResponse(VolleyError error, String errorResponse) {
                        // Transport errors also clear the flag and progress, so the friend button
                        // works again after a failure.
                        requesting = false;
                        Util.closeProgress();

                        Util.showDialog(getBaseActivity(), null, errorResponse,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Util.closeDialog();
                                    }
                                });
                    }
                });

    }

    /**
     * 사용자에게 선물을 주는 요청을 보낸다.
     */
    private void requestGift() {
        // Loads the current account's own record to read its strongHeart value, then passes the
        // viewed user and that value to PresentHeartDialogFragment and closes this dialog.
        Util.showProgress(getActivity());
        ApiResources.getUserSelf(getActivity(),
                new Response.Listener() {

                    @Override
                    public void onResponse(Object response) {
                        handleResponse((JSONObject) response);
                    }

                    public void handleResponse(JSONObject response) {
                        if (response.optBoolean("success")) {
                            Util.closeProgress();
                            if (isDetached() || getBaseActivity() == null) {
                                return;
                            }
                            Gson gson = IdolGson.createGson();
                            try {
                                // Only the first element of objects is read; if it or the array is
                                // missing, the JSONException is printed, the progress is already
                                // closed and this dialog stays open.
                                JSONObject data = (JSONObject) response.getJSONArray("objects").get(0);
                                UserModel newUser = gson.fromJson(data.toString(), UserModel.class);
                                int strongHeart = newUser.getStrongHeart();
                                PresentHeartDialogFragment dialogFragment = PresentHeartDialogFragment.newInstance(user, strongHeart);
                                dialogFragment.show(getBaseActivity().getSupportFragmentManager(), "present_heart");
                                // Dismissed only after the present dialog has been shown, so the
                                // user moves straight from one dialog to the next.
                                dismiss();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Util.closeProgress();
                            if (isDetached() || getBaseActivity() == null) {
                                return;
                            }
                            String errorMessage = ErrorControl.getErrorMessage(getBaseActivity(), response);
                            Util.showDialog(getBaseActivity(), null, errorMessage,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Util.closeDialog();
                                        }
                                    });
                        }
                    }
                },
                new RobustErrorListener(getBaseActivity(), this) {
                    @Override
                    public void onErrorResponse(VolleyError error, String errorResponse) {
                        Util.closeProgress();
                        Util.showDialog(getBaseActivity(), null, errorResponse,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Util.closeDialog();
                                    }
                                });
                    }
                });
    }
}
