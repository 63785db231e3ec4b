/*
 * Filters Volley errors before subclasses see them. Errors that arrive after the owning activity
 * has stopped or its fragment has detached go to onSkipped. onNoConnectionError can claim
 * connection errors. Every other error is reduced to one message string, which is toasted when it
 * equals the no-internet text and passed to the abstract two-argument onErrorResponse otherwise.
 */
package net.ib.mn.remote;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;

import net.ib.mn.activity.BaseActivity;
import net.ib.mn.utils.Util;

public abstract class RobustErrorListener implements Response.ErrorListener {

    // mFragment will be null if mActivity is not used in Fragment
    private BaseActivity mActivity;
    /**
     * With the Context-only constructor, both mActivity and mFragment stay null, so errors are
     * never skipped.
     */
    private Fragment mFragment;
    private Context mContext;

    public RobustErrorListener(Context context) {
        mContext = context;
    }

    public RobustErrorListener(BaseActivity activity) {
        mContext = activity;
        mActivity = activity;
    }

    public RobustErrorListener(BaseActivity activity, Fragment fragment) {
        mContext = activity;
        mActivity = activity;
        mFragment = fragment;
    }

    /**
     * Return true to handle a NoConnectionError yourself; the default false lets it fall through
     * to the toast.
     */
    protected boolean onNoConnectionError(VolleyError error) {
        // don't do handling if it returns true
        return false;
    }

    protected void onSkipped(VolleyError error) {

    }

    @Override
    public void onErrorResponse(VolleyError error) {

        Util.log("got error");

        if ((mActivity != null && !mActivity.isStarted())
                || (mFragment != null && mFragment.isDetached())) {
            onSkipped(error);
            return;
        }

        boolean connectionError = false;
        // 네트워크 연결 오류라면, no connection error alert display and
        // toast 이용한 block
        if(error instanceof NoConnectionError) {
            Util.log("RobustErrorListener  NoConnectionError");
            connectionError = onNoConnectionError(error);
        }

        if(!connectionError && mContext != null && error != null) {
            String errMsg = getErrorMsg(mContext, error);
            // This is a plain string comparison, so any message equal to the no-internet text is
            // toasted and never reaches the subclass, including a server body with that exact
            // wording.
            if(errMsg.equals(mContext.getString(R.string.desc_failed_to_connect_internet))) {
                Util.closeProgress();
                Toast.makeText(mContext, errMsg, Toast.LENGTH_SHORT).show();
            } else {
                onErrorResponse(error, errMsg);
            }
        }
    }

    public abstract void onErrorResponse(VolleyError error, String errMsg);

    /**
     * Picks the first non-empty of these: the no-internet text for NoConnectionError, the raw
     * response body, the exception message, and finally the no-internet text again. For example, a
     * 500 whose body is a JSON error object returns that JSON text unchanged.
     */
    private static String getErrorMsg(Context context, VolleyError error) {

        String errMsg = null;
        if(error instanceof NoConnectionError) {
            errMsg = context.getString(R.string.desc_failed_to_connect_internet);
        }

        // *Get msg from server as first priority
        NetworkResponse networkResponse = error.networkResponse;
        // body가 없는 경우가 있음
        if(TextUtils.isEmpty(errMsg) && networkResponse != null
                && networkResponse.data != null
                && networkResponse.data.length > 0) {
            // Decoded with the platform default charset and not parsed, so subclasses receive
            // whatever text the server sent.
            errMsg = new String(networkResponse.data);
        }

        // Could not get msg from server
        // Display with error.getMessage
        boolean printStackTrace = false;
        if(TextUtils.isEmpty(errMsg)) {
            errMsg = error.getMessage();
            printStackTrace = true;
        }

        // Nor server response nor error message exist
        // Display basic error message
        if(TextUtils.isEmpty(errMsg)) {
            printStackTrace = true;
            errMsg = context.getString(R.string.desc_failed_to_connect_internet);
        }

        if(Util.DEBUG && printStackTrace) {
            error.printStackTrace();
        }

        Util.log("onErrorResponse:" + errMsg);
        return errMsg;
    }

}
