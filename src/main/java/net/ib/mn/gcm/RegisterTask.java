/*
 * AsyncTask whose background step calls fetchToken, which returns null here, so subclasses such as
 * the one in GcmUtils override it to do the work.
 */
package net.ib.mn.gcm;

import android.os.AsyncTask;

import net.ib.mn.fragment.SignupFragment;

public class RegisterTask extends AsyncTask<Void, Void, String>{
    public SignupFragment.OnRegistered listener;

    public RegisterTask(SignupFragment.OnRegistered listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        return fetchToken(params);
    }

    protected String fetchToken(Void... params) {
        return null;
    }
}
