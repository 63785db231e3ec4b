/*
 * Delivers successful JSON responses only while the screen that asked for them is still live.
 * dispatch checks the activity and the optional fragment, then calls onSuccess, or onSkipped if
 * the screen is gone.
 */
package net.ib.mn.remote;

import android.support.v4.app.Fragment;

import com.android.volley.Response;

import net.ib.mn.activity.BaseActivity;
import net.ib.mn.utils.Util;

import org.json.JSONObject;

public abstract class RobustListener 
		implements Response.Listener<JSONObject> {

	public abstract void onSuccess(JSONObject response);
    protected void onSkipped(JSONObject response) {
    }

	private BaseActivity activity;
	private Fragment fragment;

	public RobustListener(BaseActivity activity) {
		this.activity = activity;
	}

	public RobustListener(BaseActivity activity, Fragment fragment) {
		this.activity = activity;
		this.fragment = fragment;
	}

	@Override
	public void onResponse(JSONObject response) {
        dispatch(response);
	}

    /**
     * Public so a response can go through the same liveness check without Volley. Unlike
     * RobustErrorListener, a null activity here always skips, and a fragment counts only while
     * isAdded returns true.
     */
    public void dispatch(JSONObject response){
        if (activity == null
                || !activity.isStarted()
                || (fragment != null && !fragment.isAdded())) {
            Util.log("Skipped in sequre response");
            onSkipped(response);
        } else {
            Util.log("onResponse" + response.toString());
            onSuccess(response);
        }
    }
}
