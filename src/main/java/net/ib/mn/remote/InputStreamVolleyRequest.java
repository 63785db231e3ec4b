/*
 * Downloads a response as raw bytes. Volley calls parseNetworkResponse on its worker thread, which
 * stores the response headers and wraps the body, and then deliverResponse hands the bytes to the
 * listener. Caching is turned off, so every call goes to the network.
 */
package net.ib.mn.remote;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

public class InputStreamVolleyRequest extends Request<byte[]> {
    private final Response.Listener<byte[]> listener;
    private Map<String, String> params;
    /**
     * Set by parseNetworkResponse before delivery, so the listener can read it when its bytes
     * arrive; it is null until then.
     */
    public Map<String, String> responseHeaders ;

    @Override
    protected void deliverResponse(byte[] response) {
        this.deliverBytes((byte[]) response);
    }

    public InputStreamVolleyRequest(int method, String mUrl, Response.Listener<byte[]> listener, Response.ErrorListener errorListener, HashMap<String, String> params) {
        super(method, mUrl, errorListener);
        setShouldCache(false);
        this.listener = listener;
        this.params = params;
    }


    @Override
    protected Map<String, String> getParams() {
        // Volley form-encodes these as the body for POST and PUT; null or empty sends no
        // parameters.
        return params;
    }

    protected void deliverBytes(byte[] bytes) {
        listener.onResponse(bytes);
    }
    
    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {

        responseHeaders = response.headers;
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }
}
