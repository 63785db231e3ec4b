/*
 * Shows a fixed delete-confirmation dialog with confirm and cancel buttons. newInstance creates it
 * without a title bar. onStart fixes the dialog's width and lets its height wrap the content.
 * onViewCreated attaches both buttons to onClick. On confirm, onClick stores an empty result
 * intent and result code 1 before dismissing; on cancel it only dismisses, so the stored result is
 * left unchanged.
 */
package net.ib.mn.talk

import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import com.exodus.myloveidol.R

import net.ib.mn.dialog.BaseDialogFragment

class MessageRemoveDialogFragment : BaseDialogFragment(), View.OnClickListener {
    private var confirmButton: Button? = null
    private var cancelButton: Button? = null

    private var viewCache: HashMap<*, *>? = null

    override fun onStart() {
        super.onStart()
        dialog?.let { dialog ->
            val width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                290f,
                resources.displayMetrics
            ).toInt()
            // The width is 290dp turned into pixels through the display metrics, so a screen with
            // density 2.0 gets 580 px. The height follows the inflated layout.
            dialog.window!!.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_remove, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (view.findViewById<View>(R.id.remove_desc) as TextView).setText(R.string.confirm_delete)
        confirmButton = view.findViewById<View>(R.id.btn_confirm) as Button
        cancelButton = view.findViewById<View>(R.id.btn_cancel) as Button

        confirmButton!!.setOnClickListener(this)
        cancelButton!!.setOnClickListener(this)
    }
    override fun onClick(v: View) {
        if (v.id == R.id.btn_cancel) {
            dismiss()
        } else if (v.id == R.id.btn_confirm) {
            // The result intent and code are stored before dismiss(), so they are already in place
            // when the dialog closes.
            setResultIntent(Intent())
            setResultCode(1)
            dismiss()
        }
    }

    fun clearViewCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    companion object {
        fun newInstance(): MessageRemoveDialogFragment {
            val fragment = MessageRemoveDialogFragment()
            fragment.setStyle(STYLE_NO_TITLE, 0)
            return fragment
        }
    }
}
