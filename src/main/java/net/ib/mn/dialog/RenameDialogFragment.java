/*
 * Reads a nickname, refuses blank input locally and sends the rest through
 * ApiResources.updateUserInfo. A progress indicator is shown and the confirm button disabled
 * before the request; both listeners close the progress and re-enable the button. A false
 * "success" flag shows the server's error text and leaves the dialog open for another try.
 */
package net.ib.mn.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;

import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.Util;

import org.json.JSONObject;

/**
 * Takes a new nickname and sends it. Shown after RenameConfirmDialogFragment; result code 1 means
 * the server accepted the name, and the caller then reloads the account.
 */
public class RenameDialogFragment extends BaseDialogFragment implements View.OnClickListener {
	private EditText nameInput;
	private Button confirmButton;
	private Button cancelButton;

	public static RenameDialogFragment newInstance() {
		RenameDialogFragment dialog = new RenameDialogFragment();
		dialog.setStyle(STYLE_NO_TITLE, 0);
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null) {
			// 290 dp wide, so 870 px at density 3.0; the height follows the content.
			int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 290, getResources().getDisplayMetrics());
			dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_screens_rename, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		nameInput = (EditText) view.findViewById(R.id.screens_rename_input);
		confirmButton = (Button) view.findViewById(R.id.btn_confirm);
		cancelButton = (Button) view.findViewById(R.id.btn_cancel);
		confirmButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_cancel) {
			dismiss();
		} else if (v.getId() == R.id.btn_confirm) {
			// Trimmed first, so input made only of spaces counts as empty and is never sent.
			String nickname = nameInput.getText().toString().trim();
			if (TextUtils.isEmpty(nickname)) {
				Toast.makeText(getActivity(), R.string.screens_rename_empty, Toast.LENGTH_SHORT).show();
				return;
			}
			// Disabled before the request so repeat taps cannot send the name again while it is in
			// flight.
			confirmButton.setEnabled(false);
			Util.showProgress(getActivity());
			ApiResources.updateUserInfo(getActivity(), nickname, null, new RobustListener(getBaseActivity(), this) {
				@Override
				public void onSuccess(JSONObject response) {
					Util.closeProgress();
					confirmButton.setEnabled(true);
					// optBoolean yields false for a missing key, so a response without "success"
					// is handled as a failure.
					if (response.optBoolean("success")) {
						setResultCode(1);
						dismiss();
					} else {
						Toast.makeText(getActivity(), ErrorControl.getErrorMessage(getActivity(), response),
								Toast.LENGTH_SHORT).show();
					}
				}
			}, new RobustErrorListener(getActivity()) {
				@Override
				public void onErrorResponse(VolleyError error, String errorMessage) {
					// The progress is closed even when the fragment is detached; only the button
					// and the message need an attached activity.
					Util.closeProgress();
					if (getActivity() != null) {
						confirmButton.setEnabled(true);
						Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}
}
