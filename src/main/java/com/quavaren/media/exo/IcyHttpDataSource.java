package com.quavaren.media.exo;

import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSourceException;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Predicate;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * HttpDataSource on OkHttp that asks for ICY metadata. When the server sends icy-metaint, the body
 * is wrapped in IcyInputStream, which strips the metadata blocks. They are forwarded to the
 * metadata listener on _handler.
 */
public class IcyHttpDataSource implements HttpDataSource, IcyInputStream.IcyMetadataListener {

    private final static String HEADER_ICY_METAINT = "icy-metaint";

    /**
     * One skip buffer shared across instances. getAndSet(null) gives the current skipper sole use
     * of it; a concurrent skipper allocates its own.
     */
    private static final AtomicReference<byte[]> skipBufferReference = new AtomicReference<>();

    private final OkHttpClient okHttpClient;
    private final String userAgent;
    private final Predicate<String> contentTypePredicate;
    private final List<TransferListener> listeners;
    private final CacheControl cacheControl;
    private final RequestProperties defaultRequestProperties;
    private final RequestProperties requestProperties;
    private final Handler _handler;

    /**
     * Callback for updates to the current metadata stored in the ICY stream.
     */
    private final IcyInputStream.IcyMetadataListener _metadataListener;

    private DataSpec dataSpec;
    private Response response;
    private InputStream responseByteStream;
    private boolean opened;

    private long bytesSkipped;
    private long bytesRead;

    private long bytesToRead;
    private long bytesToSkip;

    /**
     * @param client The {@link OkHttpClient} for obtaining and executing {@link okhttp3.Call}s.
     * @param userAgent The User-Agent string that should be used.
     * @param contentTypePredicate An optional {@link Predicate}. If a content type is rejected by
     *     the predicate then a {@link HttpDataSource.InvalidContentTypeException} is thrown from
     *     {@link #open(DataSpec)}.
     * @param metadataListener listener for ICY metadata changes
     */
    public IcyHttpDataSource(OkHttpClient client, String userAgent, Predicate<String> contentTypePredicate, Handler handler, IcyInputStream.IcyMetadataListener metadataListener) {
        this(client, userAgent, contentTypePredicate, null, handler, metadataListener);
    }

    /**
     * @param client The {@link OkHttpClient} for obtaining and executing {@link okhttp3.Call}s.
     * @param userAgent The User-Agent string that should be used.
     * @param contentTypePredicate An optional {@link Predicate}. If a content type is rejected by
     *     the predicate then a {@link HttpDataSource.InvalidContentTypeException} is thrown from
     *     {@link #open(DataSpec)}.
     * @param listener An optional listener.
     * @param metadataListener listener for ICY metadata changes
     *
     */
    public IcyHttpDataSource(OkHttpClient client, String userAgent, Predicate<String> contentTypePredicate,
                             TransferListener listener, Handler handler, IcyInputStream.IcyMetadataListener metadataListener) {
        this(client, userAgent, contentTypePredicate, listener, null, handler, metadataListener, null);
    }

    /**
     * @param client The {@link OkHttpClient} for obtaining and executing {@link okhttp3.Call}s.
     * @param userAgent The User-Agent string that should be used.
     * @param contentTypePredicate An optional {@link Predicate}. If a content type is rejected by
     *     the predicate then a {@link HttpDataSource.InvalidContentTypeException} is thrown from
     *     {@link #open(DataSpec)}.
     * @param listener An optional listener.
     * @param metadataListener listener for ICY metadata changes
     * @param cacheControl An optional {@link CacheControl} for setting the Cache-Control header.
     * @param defaultRequestProperties The default request properties to be used.
     */
    public IcyHttpDataSource(
            OkHttpClient client,
            String userAgent,
            Predicate<String> contentTypePredicate,
            TransferListener listener,
            CacheControl cacheControl,
            Handler handler,
            IcyInputStream.IcyMetadataListener metadataListener,
            RequestProperties defaultRequestProperties) {
        this.okHttpClient = Assertions.checkNotNull(client);
        this.userAgent = Assertions.checkNotEmpty(userAgent);
        this.contentTypePredicate = contentTypePredicate;
        this.listeners = new ArrayList<>();
        if (listener != null) {
            this.listeners.add(listener);
        }
        this.cacheControl = cacheControl;
        this.defaultRequestProperties = defaultRequestProperties;
        this.requestProperties = new RequestProperties();
        this._handler = handler;
        this._metadataListener = metadataListener;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        if (transferListener == null) return;
        listeners.add(transferListener);
    }

    @Override
    public Uri getUri() {
        return response == null ? null : Uri.parse(response.request().url().toString());
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return response == null ? null : response.headers().toMultimap();
    }

    @Override
    public void setRequestProperty(String name, String value) {
        Assertions.checkNotNull(name);
        Assertions.checkNotNull(value);
        requestProperties.set(name, value);
    }

    @Override
    public void clearRequestProperty(String name) {
        Assertions.checkNotNull(name);
        requestProperties.remove(name);
    }

    @Override
    public void clearAllRequestProperties() {
        requestProperties.clear();
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        this.dataSpec = dataSpec;
        bytesRead = 0;
        bytesSkipped = 0;
        ResponseBody responseBody = null;
        Request request = null;

        // Two attempts. An IOException on the first builds and runs a fresh request. The second
        // failure throws TYPE_OPEN. A non-2xx response is not an exception here, so it is not
        // retried.
        int attempts = 2;
        while (attempts > 0) {
            request = makeRequest(dataSpec);
            try {
                response = okHttpClient.newCall(request).execute();
                int icyMetaInt = 0;
                try {
                    // A missing header defaults to "0". An unparsable value also leaves 0, and
                    // then the stream is not wrapped.
                    icyMetaInt = Integer.parseInt(response.header(HEADER_ICY_METAINT, "0"));
                } catch (NumberFormatException ignored) {
                }
                responseBody = response.body();
                if (responseBody == null) {
                    throw new IOException("Empty response body.");
                }
                // Wrap the stream to extract interleaved ICY metadata when the server sends it.
                if (icyMetaInt > 0) {
                    // icyMetaInt is the byte count between metadata blocks, e.g. 16000 audio bytes
                    // then one block.
                    responseByteStream = new IcyInputStream(responseBody.byteStream(), this, icyMetaInt);
                } else {
                    responseByteStream = responseBody.byteStream();
                }
                // no exception
                break;
            } catch (IOException e) {
                // Logs "retry 2" on the first failure and "retry 1" on the last.
                Log.i(IcyHttpDataSource.class.getSimpleName(), "Unable to connect to " + dataSpec.uri.toString() + " (retry " + attempts + ")", e);
                attempts--;
                if (attempts == 0) {
                    throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri.toString(), e, dataSpec, HttpDataSourceException.TYPE_OPEN);
                }
            }
        }

        if (responseBody == null) {
            throw new HttpDataSourceException("Empty response body.", dataSpec, HttpDataSourceException.TYPE_OPEN);
        }

        int responseCode = response.code();

        // Check for a valid response code.
        if (!response.isSuccessful()) {
            Map<String, List<String>> headers = response.headers().toMultimap();
            String message = response.message();
            closeConnectionQuietly();
            InvalidResponseCodeException exception = new InvalidResponseCodeException(
                    responseCode, message, headers, dataSpec);
            // 416 means the requested range is not satisfiable. The POSITION_OUT_OF_RANGE cause
            // lets callers recognise a seek past the end.
            if (responseCode == 416) {
                exception.initCause(new DataSourceException(DataSourceException.POSITION_OUT_OF_RANGE));
            }
            throw exception;
        }

        // Check for a valid content type.
        MediaType mediaType = responseBody.contentType();
        String contentType = mediaType != null ? mediaType.toString() : null;
        if (contentTypePredicate != null && !contentTypePredicate.evaluate(contentType)) {
            closeConnectionQuietly();
            throw new InvalidContentTypeException(contentType, dataSpec);
        }

        // If we requested a range starting from a non-zero position and received a 200 rather than a
        // 206, then the server does not support partial requests. We'll need to manually skip to the
        // requested position.
        bytesToSkip = responseCode == 200 && dataSpec.position != 0 ? dataSpec.position : 0;

        // Determine the length of the data to be read, after skipping.
        // A stream with ICY metadata counts the stripped metadata in its Content-Length, so the
        // audio's own length is unknown.
        long contentLength = responseByteStream instanceof IcyInputStream ? C.LENGTH_UNSET
                : responseBody.contentLength();
        // bytesToRead excludes skipped bytes. Example: no spec length, Content-Length 10000,
        // position 4000 answered with 200, giving 6000. An unknown length means read until the
        // stream ends.
        bytesToRead = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length
                : contentLength != C.LENGTH_UNSET ? contentLength - bytesToSkip
                : C.LENGTH_UNSET;

        // Set only after every check passes. A failed open therefore leaves close() as a no-op for
        // listeners.
        opened = true;
        for (TransferListener listener : listeners) {
            listener.onTransferStart(this, dataSpec, true);
        }
        return bytesToRead;
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        try {
            // Skipping runs before every read and returns at once once caught up.
            skipInternal();
            return readInternal(buffer, offset, readLength);
        } catch (IOException e) {
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_READ);
        }
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public void close() {
        if (opened) {
            opened = false;
            for (TransferListener listener : listeners) {
                listener.onTransferEnd(this, dataSpec, true);
            }
            closeConnectionQuietly();
        }
    }

    /**
     * Forward the metadata changed callback from the underlying IcyInputStream to the registered
     * metadata callback for this stream.
     *
     * @param metadata the current metadata stored in the stream.
     */
    @Override
    public void onMetadataReceived(final String title, final Map<String, String> metadata) {
        if (_metadataListener != null) {
            // Callbacks arrive on the reading thread and are posted to _handler. A non-null
            // listener therefore needs a non-null handler.
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    _metadataListener.onMetadataReceived(title, metadata);
                }
            });
        }
    }

    /** Returns the number of bytes that have been skipped since the most recent call to
     * {@link #open(DataSpec)}.
     */
    @SuppressWarnings("WeakerAccess")
    protected final long bytesSkipped() {
        return bytesSkipped;
    }

    /** Returns the number of bytes that have been read since the most recent call to
     * {@link #open(DataSpec)}.
     */
    @SuppressWarnings("WeakerAccess")
    protected final long bytesRead() {
        return bytesRead;
    }

    /**
     * Returns the number of bytes that are still to be read for the current {@link DataSpec}.
     * <p>
     * If the total length of the data being read is known, then this length minus {@code
     * bytesRead()} is returned. If the total length is unknown, {@link C#LENGTH_UNSET} is
     * returned.
     *
     * @return The remaining length, or {@link C#LENGTH_UNSET}.
     */
    @SuppressWarnings("WeakerAccess")
    protected final long bytesRemaining() {
        return bytesToRead == C.LENGTH_UNSET ? bytesToRead : bytesToRead - bytesRead;
    }

    /** Creates an {@link Request} to be used to request {@code dataSpec}. */
    private Request makeRequest(DataSpec dataSpec) {
        long position = dataSpec.position;
        long length = dataSpec.length;
        boolean allowGzip = (dataSpec.flags & DataSpec.FLAG_ALLOW_GZIP) != 0;

        HttpUrl url = HttpUrl.parse(dataSpec.uri.toString());
        // "icy-metadata: 1" asks the server to interleave metadata into the body.
        Request.Builder builder = new Request.Builder().url(url).addHeader("icy-metadata", "1");
        if (cacheControl != null) {
            builder.cacheControl(cacheControl);
        }
        if (defaultRequestProperties != null) {
            for (Map.Entry<String, String> property : defaultRequestProperties.getSnapshot().entrySet()) {
                builder.header(property.getKey(), property.getValue());
            }
        }
        // header() replaces existing values, so per-instance properties override the defaults set
        // above.
        for (Map.Entry<String, String> property : requestProperties.getSnapshot().entrySet()) {
            builder.header(property.getKey(), property.getValue());
        }
        // Example: position 100, length 50 gives "bytes=100-149"; with unknown length it gives
        // "bytes=100-".
        if (!(position == 0 && length == C.LENGTH_UNSET)) {
            String rangeRequest = "bytes=" + position + "-";
            if (length != C.LENGTH_UNSET) {
                rangeRequest += (position + length - 1);
            }
            builder.addHeader("Range", rangeRequest);
        }
        builder.addHeader("User-Agent", userAgent);
        if (!allowGzip) {
            // Without gzip the byte counts and range positions match the raw resource.
            builder.addHeader("Accept-Encoding", "identity");
        }
        if (dataSpec.httpBody != null) {
            // A body turns the request into a POST with no media type.
            builder.post(RequestBody.create(null, dataSpec.httpBody));
        }
        return builder.build();
    }

    @SuppressWarnings("WeakerAccess")
    private void skipInternal() throws IOException {
        if (bytesSkipped == bytesToSkip) {
            return;
        }

        // Acquire the shared skip buffer.
        byte[] skipBuffer = skipBufferReference.getAndSet(null);
        if (skipBuffer == null) {
            skipBuffer = new byte[4096];
        }

        // If this loop throws, the buffer is not returned, and the next skip allocates a new one.
        while (bytesSkipped != bytesToSkip) {
            int readLength = (int) Math.min(bytesToSkip - bytesSkipped, skipBuffer.length);
            int read = responseByteStream.read(skipBuffer, 0, readLength);
            // Checked after each blocking read so an interrupted loader stops skipping.
            if (Thread.interrupted()) {
                throw new InterruptedIOException();
            }
            if (read == -1) {
                throw new EOFException();
            }
            bytesSkipped += read;
            for (TransferListener listener : listeners) {
                listener.onBytesTransferred(this, dataSpec, true, read);
            }
        }

        // Release the shared skip buffer.
        skipBufferReference.set(skipBuffer);
    }

    @SuppressWarnings("WeakerAccess")
    private int readInternal(byte[] buffer, int offset, int readLength) throws IOException {
        if (bytesToRead != C.LENGTH_UNSET) {
            // Clamp to what remains of the known length. At 0 remaining, end of input is reported
            // without reading.
            readLength = (int) Math.min(readLength, bytesToRead - bytesRead);
        }
        if (readLength == 0) {
            return C.RESULT_END_OF_INPUT;
        }

        int read = responseByteStream.read(buffer, offset, readLength);
        if (read == -1) {
            // With a known length, ending early is an error. With an unknown length, -1 is the
            // normal end.
            if (bytesToRead != C.LENGTH_UNSET && bytesToRead != bytesRead) {
                // End of stream reached having not read sufficient data.
                throw new EOFException();
            }
            return C.RESULT_END_OF_INPUT;
        }

        bytesRead += read;
        for (TransferListener listener : listeners) {
            listener.onBytesTransferred(this, dataSpec, true, read);
        }
        return read;
    }

    /**
     * Closes the current connection quietly, if there is one.
     */
    private void closeConnectionQuietly() {
        // Requires a non-null response. It is only called after one has been assigned.
        ResponseBody body = response.body();
        if (body != null) {
            body.close();
        }
        response = null;
        responseByteStream = null;
    }

}
