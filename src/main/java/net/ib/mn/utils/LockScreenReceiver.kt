/*
 * Handles broadcasts that drive the lock screen, and on first receipt registers a phone-state
 * listener that keeps callState current. When the lockscreen preference is on, boot starts
 * LockScreenService, and a ringing state finishes the registered lock activity. Screen-off hands
 * off to the registered activity, or starts LockScreenActivity, unless a call is active. Screen-on
 * asks the registered activity to fetchHeart.
 */
package net.ib.mn.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import net.ib.mn.activity.LockScreenActivity

class LockScreenReceiver : BroadcastReceiver() {
    /**
     * Set only through the listener; 0 equals TelephonyManager.CALL_STATE_IDLE, so before any
     * callback the phone counts as idle.
     */
    private var callState = 0
    private var phoneStateListener: PhoneStateListener? = null

    fun setCallState(state: Int) {
        callState = state
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        try {
            var telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // The listener is created and registered once per receiver instance.
            if (phoneStateListener == null) {
                phoneStateListener = MyPhoneStateListener()
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
            }
        } catch (err: Exception) {
            Util.log("Phone Receive Error " + err)
        }

        Util.log("*** BroadcastReceiver onReceive action=" + action)

        if (!Util.getPreferenceBool(context, "lockscreen", false)) {
            Util.log("... lock screen is off")
            return
        }

        if (action == Intent.ACTION_BOOT_COMPLETED) {
            // From Android O, starting a service from the background must use
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(Intent(context, LockScreenService::class.java))
            } else {
                context.startService(Intent(context, LockScreenService::class.java))
            }
        }

        val extras = intent.extras
        val state = extras?.getString(TelephonyManager.EXTRA_STATE)
        Util.log("*** TelephonyManager.EXTRA_STATE " + state)

        if (state != null) {
            if (state == TelephonyManager.EXTRA_STATE_RINGING) {
                val activity = LockScreenActivity.unregisterCurrentActivity()
                activity?.finish()
            }
        }

        Util.log("*** 2")
        
        if (action == Intent.ACTION_SCREEN_OFF) {
            // Any non-idle state, ringing or off-hook, stops the lock screen from being shown or
            // updated.
            if (callState != TelephonyManager.CALL_STATE_IDLE) {
                Util.log("*** IN CALL STATE. returning.")
                return
            }
            Util.log("*** 3")
            // A registered activity handles screen-off itself; otherwise a new one is started only
            // if isRunning reports false.
            if (LockScreenActivity.unregisterCurrentActivity() != null) {
                val activity = LockScreenActivity.unregisterCurrentActivity()
                activity!!.handleScreenOff()
            } else {
                Util.log("*** 4")
                if (!LockScreenActivity.isRunning()) {
                    Util.log("*** start lockscreen activity")
                    val intent = Intent(context, LockScreenActivity::class.java).apply {
                        // NEW_TASK is required when starting an activity from a receiver's
                        // context; NO_HISTORY and EXCLUDE_FROM_RECENTS keep the lock screen out of
                        // the back stack and recents.
                        addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                        addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    }
                    context.startActivity(intent)
                }
                else {
                    Util.log("*** 5")
                }
            }
        }
        else if (action == Intent.ACTION_SCREEN_ON) {
            Util.log("screen on!!!")
            val activity = LockScreenActivity.unregisterCurrentActivity()
            if (activity != null) {
                activity.fetchHeart()
            }
        }
    }


    /**
     * It is inner so it can update callState on the receiver that created it.
     */
    private inner class MyPhoneStateListener : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            setCallState(state)
        }
    }

}
