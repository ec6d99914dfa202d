/*
 * POST returning a JSONObject that sends no request fields.
 */
package com.quavaren.hubbard.volley;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
  Wrapper to ensure post requests always have a (empty) body
*/
public class JsonObjectEmptyPostRequest extends JsonObjectRequest {

    public JsonObjectEmptyPostRequest(String apiUrl,
                        Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        super(Method.POST, apiUrl, null, responseListener, errorListener);
    }

    @Override
    public byte[] getBody() {
        // A zero-length array rather than null, so the request always has a body, even an empty
        // one.
        return new byte[0];
    }
}
