/*
 * Builds a POST request that reports whether location service is on for this device. The
 * constructor keeps the status flag and reads the device's ANDROID_ID from secure settings.
 * getJsonBody then combines both with a fixed platform value and a device description in one JSON
 * object. The reply is read as a wrapper around a string.
 */
package com.quavaren.hubbard.volley;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterDeviceLocationServiceRequest extends HubbardRequest<String> {

    private static final String JSON_PLATFORM = "platform";
    private static final String JSON_PLATFORM_VALUE = "gcm";
    private static final String JSON_DEVICE_TYPE = "type";
    /**
     * Computed once when the class loads, giving text of the form "Android <release> - <model>"
     * shared by every instance.
     */
    private static final String JSON_DEVICE_TYPE_VALUE = "Android " + Build.VERSION.RELEASE + " - " + Build.MODEL;
    private static final String JSON_DEVICE_ID = "udid";
    private static final String JSON_STATUS = "status";

    private final String _deviceId;
    private final boolean _status;

    public RegisterDeviceLocationServiceRequest(Context context, String url, boolean status, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(new TypeToken<ResponseWrapper<String>>() {}, Method.POST, url, listener, errorListener);
        _status = status;
        // Read once here, so each body built by this instance carries the same id.
        _deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        setShouldCache(false);
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        return new JSONObject()
            .put(JSON_PLATFORM, JSON_PLATFORM_VALUE)
            .put(JSON_DEVICE_TYPE, JSON_DEVICE_TYPE_VALUE)
            .put(JSON_DEVICE_ID, _deviceId)
            .put(JSON_STATUS, _status ? 1 : 0);
    }
}
