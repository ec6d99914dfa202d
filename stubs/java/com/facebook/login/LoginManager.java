// Stand-in for Facebook sign-in (Facebook cannot be reached here): it shows no sign-in page and
// signs in the local Facebook account that the stand-in station server knows.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    public static final String LOCAL_TOKEN = "local-facebook-token";
    private static final LoginManager instance = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // Ignores the permissions and reports success directly; the SDK delivers the result
        // through CallbackManager.onActivityResult.
        AccessToken.setCurrentAccessToken(new AccessToken(LOCAL_TOKEN));
        activity.runOnUiThread(() -> callback.onSuccess(new LoginResult(AccessToken.getCurrentAccessToken())));
    }
}
