/*
 * Sends an ad id to the server as a JSON POST, together with this device's Android ID, a fixed
 * platform value and a text made from the OS release and device model. HubbardRequest turns
 * getJsonBody into the UTF-8 body and unwraps the reply's data as a String.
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

/**
 * Encapsulates the JSON object required to register a Google Play Ad Id.
 */
public class AdIdRequest extends HubbardRequest<String> {
    private static final String JSON_AD_ID = "ad_id";
    private static final String JSON_DEVICE_ID = "udid";
    private static final String JSON_DEVICE_TYPE = "type";
    /**
     * Evaluated once when the class loads, from the running OS release and model, so every request
     * from one process sends the same text.
     */
    private static final String JSON_DEVICE_TYPE_VALUE = "Android " + Build.VERSION.RELEASE + " - " + Build.MODEL;
    private static final String JSON_PLATFORM = "platform";
    private static final String JSON_PLATFORM_VALUE = "gcm";

    private final String _adId;
    private final String _deviceId;

    public AdIdRequest(Context context, String apiUrl, String adId,
                        Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
        super(new TypeToken<ResponseWrapper<String>>(){}, Method.POST, apiUrl, responseListener, errorListener);
        _adId = adId;
        // Looked up once per request through the context's content resolver; the context itself is
        // not kept.
        _deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The response is neither read from nor stored in Volley's cache.
        setShouldCache(false);

        Log.d(AdIdRequest.class.getSimpleName(), "ANDROID_ID = " + _deviceId + ", AD_ID = " + adId);
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        // org.json's put removes a key when its value is null, so a null ad id or device id leaves
        // that key out of the body.
        return new JSONObject()
                .put(JSON_PLATFORM, JSON_PLATFORM_VALUE)
                .put(JSON_AD_ID, _adId)
                .put(JSON_DEVICE_TYPE, JSON_DEVICE_TYPE_VALUE)
                .put(JSON_DEVICE_ID, _deviceId);
    }
}
