/*
 * Shows an indeterminate progress dialog as a retained DialogFragment whose tag, message and
 * cancel flag are set by configure before show. The static helpers dismiss every
 * ProgressDialogFragment in the activity first, so a new one replaces any already showing. A
 * cancel is reported to the host activity with the tag through OnProgressDialogCancelListener.
 */
package net.ib.mn.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

import net.ib.mn.activity.BaseActivity;

public class ProgressDialogFragment extends DialogFragment {
    public interface OnProgressDialogCancelListener {
        void onCancelProgress(String tag);
    }

    /**
     * Defaults apply when configure is not called; the fields are not saved to a bundle and rely
     * on retained instance to survive recreation.
     */
    private String tag = "progress";
    private String message = "loading..";
    private boolean cancelable = false;

    /**
     * Must run before show, because onCreateDialog reads these fields when the dialog is built.
     */
    public void configure(String tag, String message, boolean cancelable) {
        this.tag = tag;
        this.message = message;
        this.cancelable = cancelable;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps tag, message and cancelable across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelable);
        // Touching outside never cancels, even when the dialog is cancelable; only back can.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(true);
        // The fragment's own cancelable flag is kept in step with the dialog's.
        setCancelable(cancelable);
        return progressDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // DialogFragment is the dialog's cancel listener, so a cancel arrives here. The activity
        // is told only when the dialog is cancelable and it implements the listener.
        if (cancelable && getActivity() instanceof OnProgressDialogCancelListener) {
            ((OnProgressDialogCancelListener) getActivity()).onCancelProgress(tag);
        }
    }

    @Override
    public void onDestroyView() {
        // For a retained fragment, clearing the dismiss message keeps the destruction of the view
        // on rotation from dismissing the fragment itself.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * The resource and message variants both show a dialog that cannot be cancelled.
     */
    public static void showWithResource(BaseActivity activity, String tag, int resId) {
        showCancelable(activity, tag, activity.getString(resId), false);
    }

    public static void showWithMessage(BaseActivity activity, String tag, String message) {
        showCancelable(activity, tag, message, false);
    }

    /**
     * Any exception while dismissing or showing is swallowed, so a failure leaves no progress
     * dialog and no crash.
     */
    public static void showCancelable(BaseActivity activity, String tag, String message, boolean cancelable) {

        try {
            dismissAll(activity);
            FragmentManager fm = activity.getSupportFragmentManager();
            ProgressDialogFragment pdf = new ProgressDialogFragment();
            pdf.configure(tag, message, cancelable);
            pdf.show(fm, tag);
        } catch (Exception e) {}
    }

    /**
     * Does nothing for a null activity or when the tagged fragment is not a
     * ProgressDialogFragment.
     */
    public static void dismissByTag(BaseActivity activity, String tag) {
        if (activity != null) {
            try {
                FragmentManager fm = activity.getSupportFragmentManager();
                Fragment fragment = fm.findFragmentByTag(tag);
                if (fragment != null && fragment instanceof ProgressDialogFragment) {
                    ((DialogFragment)fragment).dismiss();
                }
            } catch (Exception e) {}
        }
    }

    public static void dismissAll(BaseActivity activity) {
         // 모든 프로그레스 종료
        FragmentManager fm = activity.getSupportFragmentManager();
        // The list is null-checked before iterating; every ProgressDialogFragment found is
        // dismissed regardless of its tag.
        List<Fragment> list = fm.getFragments();
        if (list != null) {
            for (Fragment f : list) {
                if (f instanceof ProgressDialogFragment) {
                    ((ProgressDialogFragment) f).dismiss();
                }
            }
        }
    }
}
