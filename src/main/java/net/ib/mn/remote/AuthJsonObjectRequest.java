/*
 * Adds the signed-in account's credentials to JSON requests. It keeps the base request's JSON body
 * and response handling but builds its own header map instead of calling super. That map holds a
 * Basic credential, the same User-Agent and app headers as the base class, and a nonce on writes.
 * The method given at construction is kept in mode because getHeaders needs it to decide whether
 * to add the nonce.
 */
package net.ib.mn.remote;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.Response;
import com.exodus.myloveidol.R;

import java.util.HashMap;
import java.util.Map;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.utils.Util;

import org.json.JSONObject;

public class AuthJsonObjectRequest extends RobustJsonObjectRequest {

    private Context context;
    /**
     * Copy of the HTTP method, kept only so getHeaders can tell writes from reads.
     */
    private int mode;

    public AuthJsonObjectRequest(Context context, int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(context, method, url, jsonRequest, listener, errorListener);
        this.context = context;
        this.mode = method;
    }

    public AuthJsonObjectRequest(Context context, String url, JSONObject jsonRequest,
                                 Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(context, url, jsonRequest, listener, errorListener);
        this.context = context;
        // Matches how the base class picks the method when none is given: a null body means GET
        // and any body means POST.
        mode = jsonRequest == null ? Request.Method.GET : Request.Method.POST;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();

        IdolAccount account = IdolAccount.getAccount(context);
        // With no stored account the request is still sent, just without an Authorization header.
        if(account != null) {
            // Add auth header
            String credentials = account.getEmail() + ":" + account.getDomain() + ":" + account.getToken();
            // NO_WRAP keeps the Base64 output free of line breaks, which would otherwise end up
            // inside the header value.
            String auth = "Basic "
                    + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
            headers.put("Authorization", auth);
        }

        // Add User-Agent header
        try {
            ApplicationInfo appInfo = context.getApplicationInfo();
            String userAgent = System.getProperty("http.agent") +
                    " (" + appInfo.packageName + "/" + context.getString(R.string.app_version) + ")";

            headers.put("User-Agent", userAgent);
        } catch (Exception ex) {
            // Do nothing
        }

        headers.put("X-HTTP-APPID", "YOUR_APP_ID");
        headers.put("X-HTTP-NATION", Util.getNation(context));
        // Only POST and DELETE get a nonce, and nanoTime yields a new value each time the headers
        // are built.
        if(mode == Request.Method.POST || mode == Request.Method.DELETE) {
            headers.put("X-Nonce", "" + System.nanoTime());
        }

        return headers;
    }
}
