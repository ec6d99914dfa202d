/*
 * Two accessors that the Application supplies: the Intent that starts its companion service, and
 * the OkHttp client to reuse for stream requests.
 */
package com.quavaren.media.companion;

import android.content.Intent;

import okhttp3.OkHttpClient;

/**
 * Implemented by an Application that runs a companion service beside MediaService, and whose HTTP
 * client, with its cookies, the streams are to be fetched with.
 */
public interface MediaCompanionApplication {
    Intent getMediaCompanionIntent();

    OkHttpClient getOkHttpClient();
}
