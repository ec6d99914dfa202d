package com.quavaren.hubbard.twit;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * Session callback that subclasses must also make cancellable through cancel().
 */
public abstract class TwitterSessionCallback extends Callback<TwitterSession> {
    public abstract void cancel();
}
