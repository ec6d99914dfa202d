/*
 * Builds a POST request that registers through a social network using a token and an optional
 * secret. The reply is read as a wrapper around a SocialRegistrationResponse. Unlike the social
 * login request, it adds no uuid header.
 */
package com.quavaren.hubbard.volley;

import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.quavaren.hubbard.data.SocialRegistrationResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialRegistrationRequest extends HubbardRequest<SocialRegistrationResponse> {

    private static final String JSON_TOKEN = "token";
    /**
     * The secret key here is "token_secret", while the social login request uses "secret".
     */
    private static final String JSON_SECRET = "token_secret";

    private final String _token;
    private final String _secret;

    public SocialRegistrationRequest(String url, String token, String secret, Response.Listener<SocialRegistrationResponse> listener, Response.ErrorListener errorListener) {
        super(new TypeToken<ResponseWrapper<SocialRegistrationResponse>>() {}, Method.POST, url, listener, errorListener);
        _token = token;
        _secret = secret;
        setShouldCache(false);
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        JSONObject json = new JSONObject().put(JSON_TOKEN, _token);

        // A null secret gives a body with only the token, e.g. {"token":"abc"}.
        if (_secret != null) {
            json.put(JSON_SECRET, _secret);
        }

        return json;
    }
}
