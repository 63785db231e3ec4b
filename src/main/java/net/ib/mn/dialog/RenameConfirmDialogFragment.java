/*
 * Asks the user to confirm a nickname change. Confirming needs at least 100 hearts on the account;
 * with fewer, a toast appears and the dialog stays open. On success it only sets result code 1 and
 * dismisses; no rename happens here.
 */
package net.ib.mn.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.exodus.myloveidol.R;

import net.ib.mn.account.IdolAccount;

/**
 * 닉네임 변경 확인 다이얼로그
 */
public class RenameConfirmDialogFragment extends BaseDialogFragment implements View.OnClickListener{

    private Button confirmButton;
    private Button cancelButton;

    /**
     * 생성자
     * @return 생성된 fragment
     */
    public static RenameConfirmDialogFragment newInstance() {
        RenameConfirmDialogFragment dialog = new RenameConfirmDialogFragment();
        dialog.setStyle(STYLE_NO_TITLE, 0);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // 290dp converted to pixels for the dialog width, for example 870px at density 3.0;
            // height wraps the content.
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 290, getResources().getDisplayMetrics());
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_rename_confirm, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        confirmButton = (Button) view.findViewById(R.id.btn_confirm);
        cancelButton = (Button) view.findViewById(R.id.btn_cancel);

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Cancel dismisses without setting a result code.
        if (view.getId() == R.id.btn_cancel) {
            dismiss();
        } else if (view.getId() == R.id.btn_confirm) {
            IdolAccount account = IdolAccount.getAccount(getBaseActivity());
            // The threshold is inclusive: 99 hearts shows the toast, 100 hearts proceeds.
            if (account.getHeartCount() < 100) {
                Toast.makeText(getBaseActivity(), R.string.not_enough_heart, Toast.LENGTH_SHORT).show();
                return;
            }
            // The result code is set before dismiss so it is in place when the dialog closes.
            setResultCode(1);
            dismiss();
        }
    }
}
