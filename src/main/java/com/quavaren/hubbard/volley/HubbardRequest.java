package com.quavaren.hubbard.volley;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract Volley request implementation that exists to deserialize incoming
 * JSON responses into instances of the generic type.
 */
public abstract class HubbardRequest<T> extends Request<T> {
    private static final String TAG = HubbardRequest.class.getSimpleName();

    protected static final String PROTOCOL_CHARSET = "utf-8";
    private static final String PROTOCOL_CONTENT_TYPE = String.format("application/json; charset=%s", PROTOCOL_CHARSET);

    private static final String JSON_DATA = "data";

    /**
     * Keeps the full wrapper type from the TypeToken, since T alone is erased at runtime.
     */
    private final Type _wrapperType;
    private final Response.Listener<T> _listener;

    /**
     * Constructor
     * @param wrapperType The type of the wrapped response, with the
     *                    expected data type at the top. Typically created
     *                    using "new TypeToken&lt;ResponseWrapper&lt;<em>T</em>&gt;
     *                    &gt;(){}".
     * @param method The HTTP verb to use for this request;.
     * @param url The URL of the resource.
     * @param responseListener The listener that handles a successful
     *                         response.
     * @param errorListener The listener that handles a failed request.
     */
    public HubbardRequest(TypeToken<ResponseWrapper<T>> wrapperType,
                          int method, String url,
                          Response.Listener<T> responseListener,
                          Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        // Every subclass gets this timeout and retry setup. Calling setRetryPolicy again
        // afterwards overrides it.
        setRetryPolicy(new HubbardRetryPolicy());
        _listener = responseListener;
        _wrapperType = wrapperType.getType();
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    /**
     * Encodes getJsonBody() as UTF-8. A JSON or encoding failure is logged and then treated as
     * having no body.
     */
    @Override
    public byte[] getBody() throws AuthFailureError {
        byte[] bytes = null;

        try {
            JSONObject object = getJsonBody();

            if (object != null) {
                bytes = object.toString().getBytes(PROTOCOL_CHARSET);
            }

        } catch (JSONException | UnsupportedEncodingException e) {
            Log.e(TAG, "Exception encoding request: " + e.getMessage(), e);
        }

        /* posts always require a body */
        if (bytes == null && getMethod() == Method.POST) {
            // A POST without a body sends an empty array. Other methods with no body return null.
            bytes = "".getBytes();
        }

        return bytes;
    }

    /**
     * When the error body is JSON with a string "data" field, that text becomes the message of a
     * HubbardVolleyError wrapping the original. Otherwise the default handling applies.
     */
    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        NetworkResponse response = volleyError.networkResponse;
        if (response != null && response.data != null && response.data.length > 0) {
            try {
                /* try and pick up server message in error situation */
                final String result = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                JSONObject jo = new JSONObject(result);
                return new HubbardVolleyError(jo.getString(JSON_DATA), volleyError);

            } catch (JSONException | UnsupportedEncodingException e) {
                Log.w(TAG, "Exception parsing server error response: " + e.getMessage(), e);
            }
        }

        return super.parseNetworkError(volleyError);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        String json = null;

        try {
            json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));

            GsonBuilder builder = new GsonBuilder();
            customizeGsonBuilder(builder);
            Gson gson = builder.create();

            ResponseWrapper<T> wrapper = gson.fromJson(json, _wrapperType);
            // Only the wrapper's data field is delivered. If the JSON lacks "data", null is
            // delivered as a success.
            return Response.success(wrapper.data, HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            if (json != null) {
                /* body may still be json - pick up any failure message */
                try {
                    // The text may be JSON of another shape. If it has a string "data", that
                    // message is reported, otherwise a bare ParseError is returned.
                    JSONObject jo = new JSONObject(json);
                    return Response.error(new HubbardVolleyError(jo.getString(JSON_DATA), new ParseError(e)));

                } catch (JSONException ignored) {}
            }

            return Response.error(new ParseError(e));
        }
    }

    /**
     * Allows for optional customization of Gson through the provided
     * {@link com.google.gson.GsonBuilder}.
     * @param builder The {@link com.google.gson.GsonBuilder} that will be
     *                used to deserialize the response.
     */
    protected void customizeGsonBuilder(GsonBuilder builder) {
        // Nothing to do by default
    }

    @Override
    protected void deliverResponse(T response) {
        // The listener passed to the constructor must be non-null; it is called without a check.
        _listener.onResponse(response);
    }

    /**
     * Allows for optional customization of the request body.
     * @return The customized JSONObject to use as the body.
     * @throws JSONException If there was an error composing any portion of the body
     */
    protected JSONObject getJsonBody() throws JSONException {
        // Null means no body. getBody then sends empty bytes for a POST and null otherwise.
        return null;
    }
}
