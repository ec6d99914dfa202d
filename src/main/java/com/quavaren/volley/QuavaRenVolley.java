/*
 * Builds a started RequestQueue whose network layer is OkHttpStack over the caller's OkHttpClient.
 * The queue is backed by a DiskBasedCache in a "volley" folder of the app cache directory. A
 * lazily created process-wide bitmap cache is also offered. OkHttpStack turns each Volley request
 * into an OkHttp call: it derives a per-request client for the timeout, merges headers, and picks
 * the method and body. It then wraps the OkHttp reply as a Volley HttpResponse for BasicNetwork to
 * read.
 */
package com.quavaren.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Builds the app's Volley request queue on OkHttp, so requests share the client's cookie jar, with
 * a disk cache that keeps the last reply of each cached request.
 */
public final class QuavaRenVolley {
    private static final String CACHE_DIRECTORY = "volley";

    /**
     * Guarded by the class lock of getSharedImageCache, which creates it once.
     */
    private static ImageLoader.ImageCache __imageCache;

    private QuavaRenVolley() {}

    /**
     * The queue is already started.
     */
    public static RequestQueue newOkHttpRequestQueue(Context context, OkHttpClient client) {
        // Every queue made here uses the same cache directory.
        RequestQueue queue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), CACHE_DIRECTORY)),
                new BasicNetwork(new OkHttpStack(client)));
        // start() launches the cache and network dispatcher threads, so callers can add requests
        // at once and must stop the queue themselves.
        queue.start();
        return queue;
    }

    /**
     * One in-memory bitmap cache for the whole process, sized to an eighth of the heap.
     */
    public static synchronized ImageLoader.ImageCache getSharedImageCache() {
        if (__imageCache == null) {
            // The limit is maxMemory()/8 bytes: a 256 MiB heap gives 33,554,432. sizeOf counts
            // each bitmap's bytes, so the limit is in bytes, not entries.
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };
            __imageCache = new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            };
        }
        return __imageCache;
    }

    /**
     * Runs each Volley request as an OkHttp call with the request's own timeout.
     */
    private static class OkHttpStack extends BaseHttpStack {
        private final OkHttpClient _client;

        OkHttpStack(OkHttpClient client) {
            _client = client;
        }

        @Override
        public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
                throws IOException, AuthFailureError {
            int timeout = request.getTimeoutMs();
            // newBuilder shares the base client's pool and cookie jar and overrides only the two
            // timeouts. A 2500 ms request timeout sets both connect and read to 2500 ms.
            OkHttpClient client = _client.newBuilder()
                    .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS)
                    .build();

            okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
            // The request's headers are copied, then overlaid with additionalHeaders, so on a
            // duplicate name the additional value wins. header() replaces rather than appends.
            Map<String, String> headers = new HashMap<>(request.getHeaders());
            headers.putAll(additionalHeaders);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
            byte[] body = request.getBody();
            // A null body sends none. Otherwise the content type comes from getBodyContentType.
            RequestBody requestBody = body == null ? null : RequestBody.create(MediaType.parse(request.getBodyContentType()), body);
            // OkHttp rejects POST, PUT and PATCH without a body, so those get an empty one when
            // Volley gave none.
            builder.method(methodName(request.getMethod(), requestBody != null),
                    requestBody == null && requiresBody(request.getMethod()) ? RequestBody.create(null, new byte[0]) : requestBody);

            Response response = client.newCall(builder.build()).execute();
            List<Header> responseHeaders = new ArrayList<>();
            for (int i = 0; i < response.headers().size(); i++) {
                responseHeaders.add(new Header(response.headers().name(i), response.headers().value(i)));
            }
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                // With no body, only the status and headers reach Volley.
                return new HttpResponse(response.code(), responseHeaders);
            }
            // contentLength is -1 when unknown. The stream stays open for BasicNetwork to read.
            return new HttpResponse(response.code(), responseHeaders, (int) responseBody.contentLength(), responseBody.byteStream());
        }

        private static String methodName(int method, boolean hasBody) {
            switch (method) {
                // The legacy method sends POST only when a body exists.
                case Request.Method.DEPRECATED_GET_OR_POST:
                    return hasBody ? "POST" : "GET";
                case Request.Method.POST:
                    return "POST";
                case Request.Method.PUT:
                    return "PUT";
                case Request.Method.DELETE:
                    return "DELETE";
                case Request.Method.HEAD:
                    return "HEAD";
                case Request.Method.OPTIONS:
                    return "OPTIONS";
                case Request.Method.TRACE:
                    return "TRACE";
                case Request.Method.PATCH:
                    return "PATCH";
                // Any unknown method code is sent as GET.
                default:
                    return "GET";
            }
        }

        private static boolean requiresBody(int method) {
            // Only these three get the empty-body substitution. DELETE and the others go out with
            // no body when Volley gives none.
            return method == Request.Method.POST || method == Request.Method.PUT || method == Request.Method.PATCH;
        }
    }
}
