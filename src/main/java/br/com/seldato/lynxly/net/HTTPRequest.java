/*
 * A Volley request that sends a form-parameter map and delivers the body parsed as a single
 * JSONObject. HTTPConnection uses the four-argument constructor, which fixes the method to POST.
 */
package br.com.seldato.lynxly.net;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HTTPRequest extends Request<JSONObject> implements Response.ErrorListener {

    private Response.Listener<JSONObject> listener;
    private Map<String, String> params;

    public HTTPRequest (String url, Map<String, String> params, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        listener = responseListener;
        this.params = params;
    }

    public HTTPRequest (int method, String url, Map<String, String> params, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        listener = responseListener;
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams () throws AuthFailureError {
        // Volley encodes this map as the request body for POST and PUT requests, which is how
        // HTTPConnection's added parameters reach the server.
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse (NetworkResponse response) {
        Response<JSONObject> result;

        try {
            // The charset comes from the Content-Type header, and Volley's default is used when
            // the header names none.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            // A body that is not a JSON object, such as a top-level array, becomes a ParseError
            // and goes to the error listener instead of onResponse.
            result = Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException  e) {
            result = Response.error(new ParseError(e));

        } catch (JSONException je) {
            result = Response.error(new ParseError(je));
        }

        return result;
    }

    @Override
    protected void deliverResponse (JSONObject response) {
        // Runs on Volley's delivery thread and receives an already parsed object.
        listener.onResponse(response);
    }

    @Override
    public void onErrorResponse (VolleyError error) {

    }
}
