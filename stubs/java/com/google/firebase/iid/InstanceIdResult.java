// Stand-in for Firebase instance ids, which need Google Play services on the device: the push token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
