/*
 * Carries a reward-check reply: a message and the reward_id value, which is mapped to rewardId.
 */
package com.quavaren.hubbard.data;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("WeakerAccess")
public class CheckRewardResponse {
    private String message;
    @SerializedName("reward_id")
    private int rewardId;

    public String getMessage() {
        return message;
    }

    public int getRewardId() {
        return rewardId;
    }
}
