// Stand-in for the Facebook SDK (Facebook cannot be reached here): the signed-in account's token,
// kept for this process.
package com.facebook;

public class AccessToken {
    /**
     * Memory only; the SDK persists the current token.
     */
    private static AccessToken current;

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }
}
