/*
 * Posts the device's Android ID with a notification type and id as JSON, and expects a wrapped
 * String reply. The response is neither cached nor served from cache.
 */
package com.quavaren.hubbard.volley;

import android.content.Context;
import android.provider.Settings;

import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

public class MarkPushNotificationClickedRequest extends HubbardRequest<String> {
    private static final String JSON_DEVICE_ID = "udid";
    private static final String JSON_NOTIFICATION_TYPE = "type";
    private static final String JSON_NOTIFICATION_ID = "type_id";

    private final String _deviceId;
    private final String _notificationType;
    private final String _notificationId;

    public MarkPushNotificationClickedRequest(Context context, String apiUrl,
                                              String notificationType, String notificationId,
                                              Response.Listener<String> responseListener,
                                              Response.ErrorListener errorListener) {
        super(new TypeToken<ResponseWrapper<String>>(){}, Method.POST, apiUrl, responseListener, errorListener);
        _notificationType = notificationType;
        _notificationId = notificationId;
        // Looked up once when the request is built; the context is not retained.
        _deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        setShouldCache(false);
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        // org.json drops a key whose value is null, so a missing device id, type or id leaves out
        // that key instead of sending null.
        return new JSONObject()
                .put(JSON_DEVICE_ID, _deviceId)
                .put(JSON_NOTIFICATION_TYPE, _notificationType)
                .put(JSON_NOTIFICATION_ID, _notificationId);
    }
}
