/*
 * Builds a POST request that registers a push token for this device. The constructor keeps the
 * token, reads the device's ANDROID_ID from secure settings and writes that id to the debug log.
 * getJsonBody puts the token, the id, a fixed platform value and an OS/model description into one
 * JSON object. Unlike the location-service request, the body has no status field. The reply is
 * read as a wrapper around a string.
 */
package com.quavaren.hubbard.volley;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterDeviceRequest extends HubbardRequest<String> {

    private static final String JSON_PLATFORM = "platform";
    private static final String JSON_PLATFORM_VALUE = "gcm";
    private static final String JSON_TOKEN = "token";
    private static final String JSON_DEVICE_TYPE = "type";
    /**
     * Built once at class load as "Android <release> - <model>", the same for every instance.
     */
    private static final String JSON_DEVICE_TYPE_VALUE = "Android " + Build.VERSION.RELEASE + " - " + Build.MODEL;
    private static final String JSON_DEVICE_ID = "udid";

    private final String _token;
    private final String _deviceId;

    public RegisterDeviceRequest(Context context, String url, String token, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(new TypeToken<ResponseWrapper<String>>() {}, Method.POST, url, listener, errorListener);
        _token = token;
        //noinspection ConstantConditions//
        _deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Volley will neither store nor reuse a cached response for this request.
        setShouldCache(false);
        Log.d(RegisterDeviceRequest.class.getSimpleName(), "ANDROID_ID = " + _deviceId);
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        // Android's JSONObject.put drops a key whose value is null, so a null token leaves "token"
        // out of the body.
        return new JSONObject()
            .put(JSON_PLATFORM, JSON_PLATFORM_VALUE)
            .put(JSON_TOKEN, _token)
            .put(JSON_DEVICE_TYPE, JSON_DEVICE_TYPE_VALUE)
            .put(JSON_DEVICE_ID, _deviceId);
    }
}
