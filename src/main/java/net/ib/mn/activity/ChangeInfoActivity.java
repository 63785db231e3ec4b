/*
 * Lets the signed-in user change their nickname and recommender. Each field is checked when it
 * loses focus: local rules run first (the nickname must not be empty or equal the current account
 * name, and the recommender must not equal either name), then a server check through
 * ApiResources.checkUserInfo shows a check icon or an error icon with a message. The submit button
 * reruns the local rules in validateInfo and sends both values with ApiResources.updateUserInfo.
 * On success a message dialog closes the screen; on failure the response's gcode decides which
 * field shows the error.
 */
package net.ib.mn.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.Util;

import org.json.JSONObject;

/**
 * Activity to change app user info
 *
 * - Nickname
 * - Recommender ID
 */
public class ChangeInfoActivity extends BaseActivity implements View.OnClickListener {

    private EditText nicknameInput;
    private EditText recommenderInput;
    private Button submitButton;

    /**
     * Icons shown on the right of an input: approvalIcon after a passing server check,
     * disapprovalIcon next to every error message.
     */
    private Drawable approvalIcon;
    private Drawable disapprovalIcon;

    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, ChangeInfoActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Layout
        setContentView(R.layout.activity_change_info);

        // Assign views to variables
        nicknameInput = (EditText) findViewById(R.id.input_nickname);
        recommenderInput = (EditText) findViewById(R.id.input_recommender);
        submitButton = (Button) findViewById(R.id.btn_change_info);

        // Action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.title_info_more);

        // 닉네임 입력 성공/실패 아이콘 로딩
        approvalIcon = getResources().getDrawable(R.drawable.join_approval);
        // Bounds are set to the intrinsic size because setError with an icon and
        // setCompoundDrawables draw a drawable only within its bounds; without them the icons
        // would not appear.
        approvalIcon.setBounds(0, 0, approvalIcon.getIntrinsicWidth(), approvalIcon.getIntrinsicHeight());

        disapprovalIcon = getResources().getDrawable(R.drawable.join_disapproval);
        disapprovalIcon.setBounds(0, 0, disapprovalIcon.getIntrinsicWidth(), disapprovalIcon.getIntrinsicHeight());

        submitButton.setOnClickListener(this);
        // Runs only on focus loss. An empty nickname, or one equal to the account name after
        // trimming both, gets an error and no request is made; e.g. with account "star", the input
        // " star" is rejected as the same nickname. Any other value goes to the server check
        // through updateField.
        nicknameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    boolean isValid = true;
                    String nickname = nicknameInput.getText().toString();
                    // 닉네임 필드 값을 채웠는지 체크
                    if (TextUtils.isEmpty(nickname)) {
                        nicknameInput.setError(getString(R.string.required_field), disapprovalIcon);
                        isValid = false;
                    } else {
                        // 닉네임 변경전 것이랑 동일한지 체크
                        if (!nickname.trim().equals(IdolAccount.getAccount(ChangeInfoActivity.this).getUserName().trim())) {
                            // 체크 완료되고 성공이면 체크표시 띄우고 실패면 X 표시와 함께 에러 메시지 띄움
                        } else {
                            nicknameInput.setError(getString(R.string.same_nickname), disapprovalIcon);
                            isValid = false;
                        }
                    }

                    if (isValid) {
                        updateField("nickname", nickname, nicknameInput);
                    }
                }
            }
        });

        // An empty recommender is not checked at all. Otherwise it is rejected, with different
        // messages, when it trims to the nickname currently typed or to the account's current
        // name; only a value passing both tests is sent to the server check.
        recommenderInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String recommender = recommenderInput.getText().toString();
                    if (!TextUtils.isEmpty(recommender)) {
                        if (recommender.trim().equals(nicknameInput.getText().toString().trim())) {
                            recommenderInput.setError(getString(R.string.msg_no_enter_self), disapprovalIcon);
                        } else if (recommender.trim().equals(IdolAccount.getAccount(ChangeInfoActivity.this).getUserName().trim())){
                            recommenderInput.setError(getString(R.string.msg_no_enter_self_1), disapprovalIcon);
                        } else {
                            updateField("recommender", recommender, recommenderInput);
                        }
                    }
                }
            }
        });

        // Prefilled with the current name and the cursor moved to the end; setting the text does
        // not change focus, so no check runs until the user leaves the field.
        nicknameInput.setText(IdolAccount.getAccount(this).getUserName());
        nicknameInput.setSelection(nicknameInput.length());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 정보 변경 버튼을 눌렀을 때
            case R.id.btn_change_info:
                // The focus checks only mark fields; submission reruns the local rules here and
                // sends nothing when they fail.
                boolean isValid = validateInfo();
                if (isValid) {
                    String recommender = recommenderInput.getText().toString();
                    if (TextUtils.isEmpty(recommender)) recommender = "";

                    ApiResources.updateUserInfo(this,
                            nicknameInput.getText().toString(),
                            recommender,
                            new RobustListener(this) {
                                @Override
                                public void onSuccess(JSONObject response) {
                                    // A false success flag is an application-level failure,
                                    // separate from request failures, which go to the error
                                    // listener below.
                                    if (response.optBoolean("success")) {
                                        Util.showMessageDialog(ChangeInfoActivity.this, null, getString(R.string.msg_info_change_complete),
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Util.closeDialog();
                                                        ChangeInfoActivity.this.finish();
                                                    }
                                                });
                                    } else {
                                        // The message from ErrorControl goes to the field named in
                                        // the case comments; any other code shows it as a toast,
                                        // and in debug mode the server's raw msg is also shown as
                                        // an alert.
                                        final int gcode = response.optInt("gcode");
                                        final String errorMessage = ErrorControl.getErrorMessage(ChangeInfoActivity.this, response);
                                        switch (gcode){
                                            case 1011:  //닉네임 오류
                                                nicknameInput.setError(errorMessage, disapprovalIcon);
                                                break;
                                            case 1012:  //추천인 오류
                                                recommenderInput.setError(errorMessage, disapprovalIcon);
                                                break;
                                            default:
                                                Toast.makeText(ChangeInfoActivity.this,
                                                        errorMessage, Toast.LENGTH_SHORT).show();
                                                if (Util.isDebugMode())
                                                    showAlert(response.optString("msg"));
                                        }
                                    }
                                }
                            }, new RobustErrorListener(this) {
                                @Override
                                public void onErrorResponse(VolleyError error, String msg) {
                                    // Request failures show a generic toast; the detailed msg
                                    // appears as an alert only in debug mode.
                                    Toast.makeText(ChangeInfoActivity.this, R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
                                    if (Util.isDebugMode()) {
                                        showAlert(msg);
                                    }
                                }
                            });
                }
                break;
        }
    }

    /**
     * Sends the field name ("nickname" or "recommender") and its value to
     * ApiResources.checkUserInfo and reflects the answer on the given input. Success clears its
     * error and shows approvalIcon on the right; failure shows the server's message with
     * disapprovalIcon; a request error shows a generic message. It only marks the field, and the
     * values themselves are submitted by onClick.
     */
    private void updateField(final String field, final String value, final EditText view) {
        ApiResources.checkUserInfo(ChangeInfoActivity.this,
                field, value, new RobustListener(this) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        Util.log("ChangeInfoActivity " + response.toString());
                        if (response.optBoolean("success")) {
                            view.setError(null);
                            view.setCompoundDrawables(null, null, approvalIcon, null);
                        } else {
                            //닉네임 중복되면 다시 오류아이콘 띄우기
                            view.setError(ErrorControl.getErrorMessage(ChangeInfoActivity.this, response), disapprovalIcon);
                        }
                    }
                }, new RobustErrorListener(this) {
                    @Override
                    public void onErrorResponse(VolleyError error, String msg) {
                        view.setError(getString(R.string.error_abnormal_exception), disapprovalIcon);
                        if (Util.isDebugMode()) {
                            showAlert(msg);
                        }
                    }
                });
    }

    /**
     * Applies the same local rules as the focus listeners, all together at submit time, and
     * returns false at the first failing group. Example: with account "star", nickname "nova" and
     * recommender "nova ", the recommender trims to the nickname, so the method returns false with
     * msg_no_enter_self. An empty recommender always passes.
     */
    private boolean validateInfo() {
        boolean isValid = true;
        // 닉네임 필드 값을 채웠는지 체크
        String nickname = nicknameInput.getText().toString();
        String recommender = recommenderInput.getText().toString();
        if (TextUtils.isEmpty(nickname)) {
            nicknameInput.setError(getString(R.string.required_field), disapprovalIcon);
            isValid = false;
        } else {
            // 닉네임 변경전 것이랑 동일한지 체크
            if (!nickname.trim().equals(IdolAccount.getAccount(ChangeInfoActivity.this).getUserName().trim())) {
                // 체크 완료되고 성공이면 체크표시 띄우고 실패면 X 표시와 함께 에러 메시지 띄움
            } else {
                nicknameInput.setError(getString(R.string.same_nickname), disapprovalIcon);
                isValid = false;
            }
        }
        //닉네임 등록이 실패했으면 더이상 체크하지 않는다.
        if(!isValid) {
            return isValid;
        }

        if (!TextUtils.isEmpty(recommender)) {
            if (recommender.trim().equals(nickname.trim())) {
                recommenderInput.setError(getString(R.string.msg_no_enter_self),disapprovalIcon);
                return false;
            }
            if (recommender.trim().equals(IdolAccount.getAccount(this).getUserName().trim())) {
                recommenderInput.setError(getString(R.string.msg_no_enter_self_1),disapprovalIcon);
                return false;
            }
        }
        return isValid;
    }

}
