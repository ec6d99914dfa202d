/*
 * Posts a reward id and a promo code, plus an optional dateTime, to check a reward. The reply's
 * wrapped data is decoded as a CheckRewardResponse and is not cached. The shorter constructor
 * delegates with a null dateTime, which leaves that key out of the body.
 */
package com.quavaren.hubbard.volley;

import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.quavaren.hubbard.data.CheckRewardResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class PromoCodeRewardCheckRequest extends HubbardRequest<CheckRewardResponse> {
    private static final String JSON_REWARD_ID = "reward_id";
    private static final String JSON_PROMO_CODE = "promocode";
    private static final String JSON_DATE_TIME = "dateTime";

    private final int rewardId;
    private final String promoCode;
    /**
     * Sent exactly as given, with no format check here; null means the key is left out.
     */
    private final String dateTime;

    public PromoCodeRewardCheckRequest(String apiUrl, int rewardId, String promoCode,
                                       Response.Listener<CheckRewardResponse> responseListener,
                                       Response.ErrorListener errorListener) {
        // Passing null for dateTime is what makes getJsonBody skip the key.
        this(apiUrl, rewardId, promoCode, null, responseListener, errorListener);
    }

    public PromoCodeRewardCheckRequest(String apiUrl, int rewardId, String promoCode, String dateTime,
                                       Response.Listener<CheckRewardResponse> responseListener,
                                       Response.ErrorListener errorListener) {
        super(new TypeToken<ResponseWrapper<CheckRewardResponse>>(){}, Method.POST, apiUrl, responseListener, errorListener);
        this.rewardId = rewardId;
        this.promoCode = promoCode;
        this.dateTime = dateTime;
        setShouldCache(false);
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        // The reward id goes out as a string, e.g. 12 as "12"; a null promo code removes its key,
        // because org.json's put drops null values.
        JSONObject jo =  new JSONObject()
                .put(JSON_REWARD_ID, String.valueOf(rewardId))
                .put(JSON_PROMO_CODE, promoCode);

        // This explicit check keeps the key absent when no time was supplied.
        if (dateTime != null) {
            jo.put(JSON_DATE_TIME, dateTime);
        }

        return jo;
    }
}
