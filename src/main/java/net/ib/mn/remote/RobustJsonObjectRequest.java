/*
 * Makes Volley's JSON object request deliver bodiless replies to the listener as JSON and attach
 * the app's identification headers. parseNetworkResponse swaps in a small JSON body before the
 * base class parses the response. getHeaders builds the header map that AuthJsonObjectRequest
 * rebuilds and extends.
 */
package net.ib.mn.remote;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.exodus.myloveidol.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import net.ib.mn.utils.Util;

import org.json.JSONObject;

/**
 * JsonObjectRequest which substitutes a JSON body
 * for 304 responses without data and for empty responses
 */
public class RobustJsonObjectRequest extends JsonObjectRequest {

    private Context context;

    public RobustJsonObjectRequest(Context context, int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        this.context = context;
    }

    public RobustJsonObjectRequest(Context context, String url, JSONObject jsonRequest,
                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(url, jsonRequest, listener, errorListener);
        this.context = context;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            //Charset is needed here
            if(response.data == null && response.statusCode == 304) {
                String res = "{statusCode:304}";
                byte[] responseByte = res.getBytes("UTF8");
                response = new NetworkResponse(response.statusCode, responseByte,
                        response.headers, response.notModified);
            } else if(response.data.length == 0) {

                byte[] data = "{}".getBytes("UTF8");
                response = new NetworkResponse(response.statusCode, data,
                        response.headers, response.notModified);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The base class decodes with the charset from the response headers and builds the cache
        // entry.
        return super.parseNetworkResponse(response);
    }

    @Override
    public Map<String, String> getHeaders() {

        Map<String, String> headers = new HashMap<String, String>();
        // Any failure while building the User-Agent, such as a missing resource, only drops that
        // header; the request is still sent.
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
        Util.log("X-HTTP-NATION:" + Util.getNation(context));
        return headers;
    }

}
