/*
 * Stand-in for the support library's android.support.v4.content.LocalBroadcastManager under its
 * obfuscated name. The real class is final, so this one hands on to the real instance.
 */
package android.support.v4.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public final class e {

    private final LocalBroadcastManager manager;

    private e(LocalBroadcastManager manager) {
        this.manager = manager;
    }

    /** getInstance(Context) */
    public static e a(Context context) {
        return new e(LocalBroadcastManager.getInstance(context));
    }

    /** registerReceiver(BroadcastReceiver, IntentFilter) */
    public void a(BroadcastReceiver receiver, IntentFilter filter) {
        manager.registerReceiver(receiver, filter);
    }

    /** unregisterReceiver(BroadcastReceiver) */
    public void a(BroadcastReceiver receiver) {
        manager.unregisterReceiver(receiver);
    }

    /** sendBroadcast(Intent) */
    public boolean a(Intent intent) {
        return manager.sendBroadcast(intent);
    }
}
