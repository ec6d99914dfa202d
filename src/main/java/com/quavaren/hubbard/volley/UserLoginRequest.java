/*
 * Builds a POST login request from an email and password, reading the reply as a wrapper around a
 * User. getHeaders adds a "uuid" header only when a non-empty uuid was given, on a copy of the
 * base headers. getJsonBody sends just the two credentials.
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

/**
 * Uses the email/password login endpoint.
 */
public class UserLoginRequest extends HubbardRequest<User> {

    private static final String JSON_EMAIL = "email";
    private static final String JSON_PASSWORD = "password";

    private final String _email;
    private final String _password;
    private final String _nonLoggedInUuid;

    public UserLoginRequest(String url, String email, String password, String nonLoggedInUuid, Response.Listener<User> listener, Response.ErrorListener errorListener) {
        super(new TypeToken<ResponseWrapper<User>>() {}, Method.POST, url, listener, errorListener);
        _email = email;
        _password = password;
        _nonLoggedInUuid = nonLoggedInUuid;
        setShouldCache(false);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Null and "" are both treated as "no uuid", and the base headers are returned unchanged.
        if (TextUtils.isEmpty(_nonLoggedInUuid)) {
            return super.getHeaders();
        }

        Map<String, String> headers = super.getHeaders();
        // The base map is copied into a new map with room for one more entry rather than changed
        // in place, and "uuid" replaces any existing value with that key.
        Map<String, String> newHeaders = new HashMap<>(headers.size() + 1);
        newHeaders.putAll(headers);
        newHeaders.put("uuid", _nonLoggedInUuid);
        return newHeaders;
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        // Android's JSONObject.put removes a key whose value is null, so a null email or password
        // leaves that key out rather than sending JSON null.
        return new JSONObject()
            .put(JSON_EMAIL,    _email)
            .put(JSON_PASSWORD, _password);
    }
}
