// Stand-in for the Facebook SDK (Facebook cannot be reached here): an error from the SDK.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
