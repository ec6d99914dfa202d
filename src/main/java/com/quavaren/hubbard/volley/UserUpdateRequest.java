/*
 * Builds a POST request that sends changes to a user and reads the reply as a wrapper around a
 * User. Instead of the getJsonBody hook the other requests here use, it overrides getBody and
 * serializes the whole UserUpdate object with Gson, turning its Java field names into lower-case
 * names separated by underscores.
 */
package com.quavaren.hubbard.volley;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.quavaren.hubbard.data.User;
import com.quavaren.hubbard.data.UserUpdate;

import java.io.UnsupportedEncodingException;

public class UserUpdateRequest extends HubbardRequest<User> {

    private final UserUpdate _userUpdate;

    public UserUpdateRequest(String url, UserUpdate userUpdate, Response.Listener<User> listener, Response.ErrorListener errorListener) {
        super(new TypeToken<ResponseWrapper<User>>() {}, Method.POST, url, listener, errorListener);
        _userUpdate = userUpdate;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        final GsonBuilder gsonBuilder = new GsonBuilder();
        // With this policy a field named dateOfBirth would be written as "date_of_birth".
        gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        // A new Gson instance is built on every getBody call; nothing is shared between calls.
        final Gson gson = gsonBuilder.create();

        byte[] json = null;
        try {
            // UTF-8 is a charset every Java platform must support. If the encoding still fails,
            // the exception is logged and getBody returns null.
            json = gson.toJson(_userUpdate, UserUpdate.class).getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(UserUpdateRequest.class.getSimpleName(), "Exception encoding request: " + e.getMessage(), e);
        }

        return json;
    }
}
