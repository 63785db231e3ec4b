/*
 * Base dialog that collects a result code and intent while it is open. When it is dismissed, it
 * hands them to its target fragment and to its activity, each only if it implements
 * DialogResultHandler. Subclasses call setResultCode and setResultIntent before dismiss(), because
 * onDismiss reads the fields at that moment.
 */
package net.ib.mn.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import net.ib.mn.activity.BaseActivity;

/**
 * A dialog representing a variety of simple interactions.
 */
public class BaseDialogFragment extends DialogFragment {
	public interface DialogResultHandler {
		/**
		 * 다이얼로그 액션 콜백
		 */
		void onDialogResult(int requestCode, int resultCode, Intent intent);
	}

	private int requestCode;
	private int resultCode;
	private Intent resultIntent;

	private boolean shouldSendResult = true;

	/**
	 * 다이얼로컬 구분코드
	 */
	public void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		if (shouldSendResult) {
			Fragment targetFragment = getTargetFragment();

			// 부모 프라그먼트에 결과 리턴
			if (targetFragment != null) {
				// The target fragment receives the request code given along with its target, not
				// the one stored by setRequestCode, which only the activity gets.
				if (targetFragment instanceof DialogResultHandler) {
					((DialogResultHandler) targetFragment).onDialogResult(getTargetRequestCode(), resultCode, resultIntent);
				}
			}

			// 부모 Activity에 결과 리턴
			FragmentActivity activity = getActivity();
			if (activity instanceof DialogResultHandler) {
				((DialogResultHandler) activity).onDialogResult(requestCode, resultCode, resultIntent);
			}
		}
	}

	/**
	 * BaseActivity 객체를 반환한다
	 */
	public BaseActivity getBaseActivity() {
		return (BaseActivity) getActivity();
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public void setResultIntent(Intent resultIntent) {
		this.resultIntent = resultIntent;
	}

	@Override
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance()) {
			// Clearing the dismiss message keeps a retained dialog from reporting a dismissal when
			// only its view is destroyed, e.g. on rotation.
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		// A second show while a fragment with the same tag is already in the manager is ignored,
		// so repeated taps do not stack copies.
		if (manager.findFragmentByTag(tag) == null) {
			super.show(manager, tag);
		}
	}
}
