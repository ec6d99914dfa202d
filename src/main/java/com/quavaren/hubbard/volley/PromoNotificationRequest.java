/*
 * Posts whether notifications are enabled for one reward and expects a wrapped String reply.
 * Nothing is cached.
 */
package com.quavaren.hubbard.volley;

import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

public class PromoNotificationRequest extends HubbardRequest<String> {
    private static final String JSON_REWARD_ID = "reward_id";
    private static final String JSON_ENABLE_NOTIFICATIONS = "enable_notifications";

    private final int rewardId;
    private final boolean enableNotifications;

    public PromoNotificationRequest(String apiUrl, int rewardId, boolean enabled,
                                         Response.Listener<String> responseListener,
                                         Response.ErrorListener errorListener) {
        super(new TypeToken<ResponseWrapper<String>>(){}, Method.POST, apiUrl, responseListener, errorListener);
        this.rewardId = rewardId;
        enableNotifications = enabled;
        setShouldCache(false);
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        // The id is sent as a string but the flag as a JSON boolean, e.g. reward 5 with
        // notifications enabled sends "5" and true.
        return new JSONObject()
                .put(JSON_REWARD_ID, String.valueOf(rewardId))
                .put(JSON_ENABLE_NOTIFICATIONS, enableNotifications);
    }
}
