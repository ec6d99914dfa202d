/*
 * Posts a reward id and the latitude and longitude of a location, each as a JSON string.
 * HubbardRequest decodes the reply's wrapped data into a CheckRewardResponse, and nothing is
 * cached.
 */
package com.quavaren.hubbard.volley;

import android.location.Location;

import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.quavaren.hubbard.data.CheckRewardResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class GeolocationRewardCheckRequest extends HubbardRequest<CheckRewardResponse>{
    private static final String JSON_LATITUDE = "lat";
    private static final String JSON_LONGITUDE = "lng";
    private static final String JSON_REWARD_ID = "reward_id";

    private final int rewardId;
    /**
     * Only read when the body is built, so it must be non-null by then; changes made to the object
     * before that show up in the values sent.
     */
    private final Location location;

    public GeolocationRewardCheckRequest(String apiUrl, int rewardId, Location location,
                                         Response.Listener<CheckRewardResponse> responseListener, Response.ErrorListener errorListener) {
        super(new TypeToken<ResponseWrapper<CheckRewardResponse>>(){}, Method.POST, apiUrl, responseListener, errorListener);
        this.rewardId = rewardId;
        this.location = location;
        setShouldCache(false);
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        // All three values are sent as strings, e.g. reward 7 and latitude 51.5 become "7" and
        // "51.5".
        return new JSONObject()
                .put(JSON_REWARD_ID, String.valueOf(rewardId))
                .put(JSON_LATITUDE, String.valueOf(location.getLatitude()))
                .put(JSON_LONGITUDE, String.valueOf(location.getLongitude()));
    }
}
