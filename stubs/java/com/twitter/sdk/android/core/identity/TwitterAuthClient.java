// Stand-in for Twitter Kit's sign-in (not served, and Twitter cannot be reached here): it shows no
// sign-in page and hands the callback a session for the local Twitter account that the stand-in
// station server knows.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    public static final String LOCAL_TOKEN = "local-twitter-token";
    public static final String LOCAL_SECRET = "local-twitter-secret";

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        activity.runOnUiThread(() -> callback.success(new Result<>(
                new TwitterSession(new TwitterAuthToken(LOCAL_TOKEN, LOCAL_SECRET)))));
    }
}
