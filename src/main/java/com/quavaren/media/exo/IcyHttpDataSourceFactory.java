/*
 * Creates IcyHttpDataSource instances that all share one OkHttp client, user agent, transfer
 * listener, cache control, handler and ICY metadata listener. BaseFactory supplies its default
 * request properties to each new source.
 */
package com.quavaren.media.exo;

import android.os.Handler;

import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;

public final class IcyHttpDataSourceFactory extends HttpDataSource.BaseFactory {

    private final OkHttpClient client;
    private final String userAgent;
    private final TransferListener transferListener;
    private final CacheControl cacheControl;
    private final Handler _handler;
    private final IcyInputStream.IcyMetadataListener _metadataListener;

    public IcyHttpDataSourceFactory(
            OkHttpClient client, String userAgent, TransferListener transferListener, Handler handler,
            IcyInputStream.IcyMetadataListener metadataListener) {
        // This overload sets no Cache-Control on requests.
        this(client, userAgent, transferListener, null, handler, metadataListener);
    }

    public IcyHttpDataSourceFactory(OkHttpClient client, String userAgent,
                                    TransferListener transferListener, CacheControl cacheControl, Handler handler,
                                    IcyInputStream.IcyMetadataListener metadataListener) {
        this.client = client;
        this.userAgent = userAgent;
        this.transferListener = transferListener;
        this.cacheControl = cacheControl;
        this._handler = handler;
        this._metadataListener = metadataListener;
    }

    @Override
    protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
        // The content-type predicate is null, so no response is rejected for its content type.
        // Every source created reports to the same transfer and metadata listeners.
        return new IcyHttpDataSource(
                client,
                userAgent,
                null,
                transferListener,
                cacheControl,
                _handler,
                _metadataListener,
                defaultRequestProperties);
    }
}
