/*
 * Builds a POST request that checks a reward against a scanned code. The constructor keeps the
 * reward id and code, getJsonBody later writes them into a two-key JSON object, and the reply is
 * read as a wrapper around a CheckRewardResponse.
 */
package com.quavaren.hubbard.volley;

import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.quavaren.hubbard.data.CheckRewardResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class QrCodeRewardCheckRequest extends HubbardRequest<CheckRewardResponse> {

    private static final String JSON_REWARD_ID = "reward_id";
    private static final String JSON_QR_CODE = "qrcode";

    private final int rewardId;
    private final String qrCode;

    public QrCodeRewardCheckRequest(String url, int rewardId, String qrCode, Response.Listener<CheckRewardResponse> listener, Response.ErrorListener errorListener) {
        // The anonymous TypeToken subclass keeps the full generic type
        // ResponseWrapper<CheckRewardResponse> available at runtime, which erasure would otherwise
        // lose.
        super(new TypeToken<ResponseWrapper<CheckRewardResponse>>() {}, Method.POST, url, listener, errorListener);
        this.rewardId = rewardId;
        this.qrCode = qrCode;
        setShouldCache(false);
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        // The id goes out as a string, so reward 42 is sent as "42", not as a number.
        return new JSONObject()
            .put(JSON_REWARD_ID, String.valueOf(rewardId))
            .put(JSON_QR_CODE, qrCode);
    }
}
