/*
 * Builds a POST login request from a social-network token and an optional secret, and reads the
 * reply as a wrapper around a User. When a non-empty uuid is given, getHeaders adds it as a "uuid"
 * header on top of whatever the base class supplies. getJsonBody adds the secret only when it is
 * non-null.
 */
package com.quavaren.hubbard.volley;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.quavaren.hubbard.data.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialLoginRequest extends HubbardRequest<User> {

    private static final String JSON_TOKEN = "token";
    private static final String JSON_SECRET = "secret";

    private final String _token;
    private final String _secret;
    private final String _nonLoggedInUuid;

    public SocialLoginRequest(String url, String token, String secret, String nonLoggedInUuid, Response.Listener<User> listener, Response.ErrorListener errorListener) {
        super(new TypeToken<ResponseWrapper<User>>() {}, Method.POST, url, listener, errorListener);
        _token = token;
        _secret = secret;
        _nonLoggedInUuid = nonLoggedInUuid;
        setShouldCache(false);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // TextUtils.isEmpty is true for both null and "", so in either case the base headers are
        // returned as they are.
        if (TextUtils.isEmpty(_nonLoggedInUuid)) {
            return super.getHeaders();
        }

        Map<String, String> headers = super.getHeaders();
        // The base map is copied into a new map sized for one extra entry instead of being written
        // in place. The "uuid" entry is added to the copy and replaces any "uuid" value already
        // there.
        Map<String, String> newHeaders = new HashMap<>(headers.size() + 1);
        newHeaders.putAll(headers);
        newHeaders.put("uuid", _nonLoggedInUuid);
        return newHeaders;
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        JSONObject json = new JSONObject().put(JSON_TOKEN, _token);

        // With a null secret the body holds only the token, e.g. {"token":"abc"}; otherwise the
        // secret is added under "secret".
        if (_secret != null) {
            json.put(JSON_SECRET, _secret);
        }

        return json;
    }
}
