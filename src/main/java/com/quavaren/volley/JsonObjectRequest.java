/*
 * A Volley request base. The body string goes out through JsonRequest. parseNetworkResponse
 * decodes the reply bytes and parses one JSON object, and the subclass maps that object in
 * createFromJsonObject.
 */
package com.quavaren.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a JSON body as a string and turns the JSON object of the reply into a T. A reply that is
 * not a JSON object, or that createFromJsonObject rejects, becomes a ParseError.
 */
public abstract class JsonObjectRequest<T> extends JsonRequest<T> {

    public JsonObjectRequest(int method, String url, String body,
                             Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, body, listener, errorListener);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, falling back to PROTOCOL_CHARSET
            // when the header names none.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            // The reply's cache headers decide how long the disk cache may serve this result.
            return Response.success(createFromJsonObject(new JSONObject(json)), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    /**
     * Runs on Volley's network thread, not the main thread. Throw JSONException to have the reply
     * reported as a ParseError.
     */
    protected abstract T createFromJsonObject(JSONObject jsonObject) throws JSONException;
}
