/*
 * Builds the settings screen and routes its rows to other screens. onCreate wires seven rows to
 * onClick and hides the password row unless the stored account's domain is
 * AuthActivity.DOMAIN_EMAIL. It also binds the photo-editor switch directly to the boolean
 * preference "internal_photo_editor". onClick opens the matching screen for each row, except
 * sign-out, which first asks for confirmation and then runs signOut, clearing the stored account
 * and restarting from StartupActivity.
 */
package net.ib.mn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.app.activity.ActivityHolder;
import com.exodus.myloveidol.R;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.utils.Util;

/**
 * Settings: the account (nickname, password, sign-out, leaving), the lock screen, the built-in
 * photo editor, inquiries and the app's introduction.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Plain intent with no extras or flags; the screen reads everything it shows from the stored
     * account and preferences.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, SettingActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        getSupportActionBar().setTitle(R.string.title_setting);

        // Every id here must exist in activity_setting, since findViewById's result is used
        // without a null check; a row added here also needs a case in onClick.
        int[] buttons = {R.id.setting_change_info, R.id.setting_change_passwd, R.id.setting_lockscreen,
                R.id.setting_inquiry, R.id.setting_introduction, R.id.setting_logout,
                R.id.setting_delete_account};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }

        // Only an email account has a password of this app.
        IdolAccount account = IdolAccount.getAccount(this);
        // A missing account is treated like a non-email one, so the row is hidden then as well.
        if (account == null || !AuthActivity.DOMAIN_EMAIL.equals(account.getDomain())) {
            findViewById(R.id.setting_change_passwd).setVisibility(View.GONE);
        }

        // When on, WriteArticleActivity, IdolQuizWriteActivity and MyInfoActivity crop with the built-in editor.
        Switch photoEditorSwitch = (Switch) findViewById(R.id.setting_internal_photo_editor);
        // Defaults to false, so the switch starts off until the user turns it on once; each toggle
        // is saved at once, with no separate save step on leaving the screen.
        photoEditorSwitch.setChecked(Util.getPreferenceBool(this, "internal_photo_editor", false));
        photoEditorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Util.setPreference(SettingActivity.this, "internal_photo_editor", isChecked);
            }
        });

        TextView versionText = (TextView) findViewById(R.id.setting_version);
        // Fills the format string's placeholder with the app_version resource, e.g. a format of
        // "Version %s" and a value of "1.0" give "Version 1.0".
        versionText.setText(String.format(getString(R.string.setting_version_format), getString(R.string.app_version)));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_change_info:
                startActivity(ChangeInfoActivity.newIntent(this));
                break;
            case R.id.setting_change_passwd:
                startActivity(ChangePasswdActivity.newIntent(this));
                break;
            case R.id.setting_lockscreen:
                startActivity(LockScreenSettingActivity.createIntent(this));
                break;
            case R.id.setting_inquiry:
                startActivity(InquiryActivity.createIntent(this));
                break;
            case R.id.setting_introduction:
                startActivity(IntroductionActivity.createIntent(this));
                break;
            case R.id.setting_logout:
                // The first listener is the confirm action and the second the cancel action; both
                // close the dialog before anything else.
                Util.showConfirmDialog(this, null, getString(R.string.setting_logout_confirm),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Util.closeDialog();
                                signOut();
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Util.closeDialog();
                            }
                        });
                break;
            case R.id.setting_delete_account:
                startActivity(new Intent(this, DeleteAccountActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Forgets the sign-in of this device and starts over at StartupActivity.
     */
    private void signOut() {
        // Clears the in-memory account, then the stored one; StartupActivity.start then finds no
        // account and opens AuthActivity.
        IdolAccount.initAccount();
        IdolAccount.removeAccount(this);
        // createIntent adds CLEAR_TOP and NEW_TASK, so activities above an existing
        // StartupActivity in the task are cleared.
        startActivity(StartupActivity.createIntent(this));
        finish();
        try {
            // Also finishes the activity that ActivityHolder returns; any exception from this
            // lookup is swallowed so that sign-out still completes.
            ActivityHolder.getInstance(this).getActivity().finish();
        } catch (Exception e) {
        }
    }
}
