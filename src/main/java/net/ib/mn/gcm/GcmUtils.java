/*
 * Fetches the Firebase registration token on an AsyncTask worker thread and passes it to the
 * listener on that thread; if getToken throws IllegalStateException, the listener is never called.
 */
package net.ib.mn.gcm;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;

import net.ib.mn.fragment.SignupFragment;

public class GcmUtils {
    public static void registerToken(Context context, SignupFragment.OnRegistered listener) {
        new RegisterTask(listener) {
            @Override
            protected String fetchToken(Void... params) {
                try {
                    String token = FirebaseInstanceId.getInstance().getToken();
                    listener.onRegistered(token);
                } catch (IllegalStateException e) {}
                return "";
            }
        }.execute((Void)null, (Void)null, (Void)null);
    }
}
