/*
 * Models one song entry of a timeline feed, parsed from JSON by Gson with lowercase-with-dashes
 * field naming, and holds three Volley requests that fetch or update such entries.
 * TimelineSongRequest (GET) and MoreSongsRequest (POST with limit and offset) both unwrap an
 * envelope of success plus data.response into a list of songs. LikeCountRequest posts a track id
 * and writes the returned count back into the same song instance through setLikes. Title, art URL
 * and artists sit in a nested data/metadata object, while the date and the joined artist string
 * are computed on first use and cached in transient fields.
 */
package com.quavaren.hubbard.data;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.quavaren.hubbard.volley.HubbardRetryPolicy;
import com.quavaren.volley.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TimelineSong {

    private static final String TAG = TimelineSong.class.getSimpleName();

    private int id;
    /**
     * The JSON key cut_id overrides the dashed naming policy for this field.
     */
    @SerializedName("cut_id")
    private String trackId;
    /**
     * getArtUrl, getTitle and getArtists all read through this object, so they require it to be
     * present in the parsed JSON.
     */
    private SongData data;
    /**
     * Seconds since the epoch, which is why getDate multiplies by 1000.
     */
    private long timestamp;
    private int likes;
    /**
     * Being transient keeps both caches out of Gson parsing and serialization.
     */
    private transient Date _date;
    private transient String _artist;

    //////////////////////////////
    // JSON Serialization
    //////////////////////////////

    public static TimelineSong fromJson(String json) {
        // LOWER_CASE_WITH_DASHES maps a camel-case field such as artUrl to the key art-url;
        // one-word fields like id keep their names, and @SerializedName keys win over the policy.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_DASHES)
                .create();
        try {
            return gson.fromJson(json, TimelineSong.class);
        } catch (JsonSyntaxException e) {
            Log.w(TAG, "JsonSyntaxException parsing input: " + e.getMessage(), e);
            // Malformed JSON yields null instead of an exception, so callers must check the
            // result.
            return null;
        }
    }

    public int getId() {
        return id;
    }

    public String getTrackId() {
        return trackId;
    }

    public String getArtUrl() {
        return data.artUrl;
    }

    public String getTitle() {
        return data.title;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Date getDate() {
        // Created on the first call, after which the same Date instance is returned each time.
        if (_date == null) {
            _date = new Date(timestamp * 1000); // epoch in seconds * 1000 = epoch in millis
        }
        return _date;
    }

    public List<Artist> getArtists() {
        // A missing artists array gives an immutable empty list; data and metadata must still be
        // non-null.
        return data.metadata.artists == null ? Collections.<Artist>emptyList() : data.metadata.artists;
    }

    public String getArtist() {
        // Joins the names once and caches the result; for example, artists named A and B give "A,
        // B".
        if (_artist == null) {
            StringBuilder sb = new StringBuilder();
            for (Artist artist : getArtists()) {
                // A separator goes before every name except while the builder is still empty.
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                // StringBuilder appends a null name as the text null.
                sb.append(artist.getName());
            }
            _artist = sb.toString();
        }
        return _artist;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int count) {
        likes = count;
    }

    public int addLike() {
        // Changes only the in-memory count, sends nothing, and returns the new value.
        return ++likes;
    }

    public int removeLike() {
        // Never goes below zero: at 0 it returns 0 unchanged, and at 3 it returns 2.
        return (likes > 0) ? --likes : 0;
    }

    public LikeCountRequest getLikeCountRequest(final String url,
                                                final Response.Listener<TimelineSong> listener,
                                                final Response.ErrorListener errorListener) {
        // The request keeps this song and overwrites its likes when the response is parsed.
        return new LikeCountRequest(url, this, listener, errorListener);
    }


    //////////////////////////////
    // JSON inner classes
    //////////////////////////////

    private static class ResponseWrapper {
        /**
         * Envelope shared by both list requests, shaped as {success, data: {response: [...]}};
         * data is read only when success is true.
         */
        public boolean success;
        public ResponseData data;
    }

    private static class ResponseData {
        public List<TimelineSong> response;
    }

    /**
     * Pairs an id with a name; Track also builds these through the two-argument constructor.
     */
    public static class Artist {
        private String id;
        private String name;

        public Artist() {
            // Gson
        }

        public Artist(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    private static class SongData {
        /**
         * The server key description fills title, and art_url fills artUrl, overriding the dashed
         * naming policy.
         */
        @SerializedName("description")
        public String title;
        @SerializedName("art_url")
        public String artUrl;
        /**
         * getArtists reads artists from this object without checking whether the object itself is
         * null.
         */
        public SongMetadata metadata;
    }

    private static class SongMetadata {
        public List<Artist> artists;
    }

    //////////////////////////////
    // REST inner classes
    //////////////////////////////


    public static class TimelineSongRequest extends Request<List<TimelineSong>> {
        private static final String PROTOCOL_CHARSET = "utf-8";
        /**
         * Resolves to application/json; charset=utf-8.
         */
        private static final String PROTOCOL_CONTENT_TYPE =
                String.format("application/json; charset=%s", PROTOCOL_CHARSET);

        private final Response.Listener<List<TimelineSong>> _listener;
        private final Gson _gson;

        public TimelineSongRequest(String url,
                                   Response.Listener<List<TimelineSong>> listener,
                                   Response.ErrorListener errorListener) {
            super(Request.Method.GET, url, errorListener);
            // Replaces Volley's default retry policy with HubbardRetryPolicy.
            setRetryPolicy(new HubbardRetryPolicy());
            _listener = listener;

            // Uses the same naming policy as fromJson, so keys map identically in both parsing
            // paths.
            _gson = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_DASHES)
                    .create();
        }

        @Override
        public String getBodyContentType() {
            return PROTOCOL_CONTENT_TYPE;
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            // A GET sends no body, so null is returned.
            return null;
        }

        @Override
        protected Response<List<TimelineSong>> parseNetworkResponse(NetworkResponse response) {
            try {
                // Decodes with the charset named in the response headers, else as JSON's UTF-8.
                String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                ResponseWrapper responseWrapper =
                        _gson.fromJson(json, ResponseWrapper.class);

                // A missing success key leaves the field false, so that case is also reported as a
                // server error.
                if (responseWrapper.success) {
                    // The response's cache headers become the cache entry Volley stores for this
                    // list.
                    return Response.success(responseWrapper.data.response,
                            HttpHeaderParser.parseCacheHeaders(response));
                } else {
                    return Response.error(new VolleyError("Error from server."));
                }

            } catch (UnsupportedEncodingException | JsonSyntaxException e) {
                // Both decoding failures and JSON syntax failures reach the error listener as a
                // ParseError.
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(List<TimelineSong> response) {
            // Volley calls this on its delivery thread (the main thread by default) with the
            // parsed list.
            _listener.onResponse(response);
        }
    }


    public static class MoreSongsRequest extends Request<List<TimelineSong>> {

        /**
         * Page size sent with every request.
         */
        private static final int SONG_LIMIT = 10;

        private static final String JSON_LIMIT = "limit";
        private static final String JSON_OFFSET = "offset";

        private static final String PROTOCOL_CHARSET = "utf-8";
        private static final String PROTOCOL_CONTENT_TYPE =
                String.format("application/json; charset=%s", PROTOCOL_CHARSET);

        private final Response.Listener<List<TimelineSong>> _listener;
        private final Gson _gson;
        /**
         * The id of the last song already shown, sent as the offset, so paging follows song ids
         * rather than list positions.
         */
        private final int _offset;


        public MoreSongsRequest(String url,
                                TimelineSong lastSong,
                                Response.Listener<List<TimelineSong>> listener,
                                Response.ErrorListener errorListener) {
            super(Request.Method.POST, url, errorListener);
            setRetryPolicy(new HubbardRetryPolicy());
            _listener = listener;

            _gson = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_DASHES)
                    .create();

            // lastSong must be non-null; its id, not a list index, becomes the offset.
            _offset = lastSong.getId();
            // Turns off Volley's response cache for this POST.
            setShouldCache(false);
        }

        @Override
        public String getBodyContentType() {
            return PROTOCOL_CONTENT_TYPE;
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            // Stays null if encoding fails, and the request then goes out without a body.
            byte[] response = null;
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put(JSON_LIMIT, SONG_LIMIT);
                jsonBody.put(JSON_OFFSET, _offset);
                // For a last song with id 42, this produces a body holding limit 10 and offset 42,
                // encoded as UTF-8.
                response = jsonBody.toString().getBytes(PROTOCOL_CHARSET);
            } catch (JSONException e) {
                Log.e(MoreSongsRequest.class.getSimpleName(),
                        "JSONException encoding limit " + SONG_LIMIT + " and offset " + _offset, e);
            } catch (UnsupportedEncodingException e) {
                Log.e(MoreSongsRequest.class.getSimpleName(),
                        "UnsupportedEncodingException: " + e.getMessage(), e);
            }
            return response;
        }

        @Override
        protected Response<List<TimelineSong>> parseNetworkResponse(NetworkResponse response) {
            try {
                String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                ResponseWrapper responseWrapper =
                        _gson.fromJson(json, ResponseWrapper.class);

                // Envelope handling matches TimelineSongRequest: success false becomes a
                // VolleyError.
                if (responseWrapper.success) {
                    return Response.success(responseWrapper.data.response,
                            HttpHeaderParser.parseCacheHeaders(response));
                } else {
                    return Response.error(new VolleyError("Error from server."));
                }

            } catch (UnsupportedEncodingException | JsonSyntaxException e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(List<TimelineSong> response) {
            _listener.onResponse(response);
        }
    }


    public static class LikeCountRequest extends JsonObjectRequest<TimelineSong> {

        private static final String JSON_SUCCESS = "success";
        private static final String JSON_DATA = "data";
        private static final String JSON_COUNT = "count";
        private static final String JSON_TRACK_ID = "track_id";

        /**
         * The song whose likes are updated in place and then returned as the result.
         */
        private final TimelineSong _song;

        public LikeCountRequest(String url,
                                TimelineSong song,
                                Response.Listener<TimelineSong> listener,
                                Response.ErrorListener errorListener) {
            // The body comes from a static method because instance state can't be used before the
            // super call.
            super(Method.POST, url, generateRequestBody(song), listener, errorListener);
            setRetryPolicy(new HubbardRetryPolicy());
            _song = song;
            setShouldCache(false);
        }

        @Override
        protected TimelineSong createFromJsonObject(JSONObject json) throws JSONException {
            // getBoolean throws JSONException when success is missing or not boolean, and a false
            // value is turned into a JSONException as well, so both paths fail the request.
            if (json.getBoolean(JSON_SUCCESS)) {
                JSONObject data = json.getJSONObject(JSON_DATA);
                // Mutates the caller's song; for example, data {count: 7} sets likes to 7 on the
                // same object.
                _song.setLikes(data.getInt(JSON_COUNT));
            } else {
                throw new JSONException("Error from server.");
            }
            return _song;
        }

        private static String generateRequestBody(TimelineSong song) {
            JSONObject jsonBody = new JSONObject();
            try {
                // A null track id leaves the key out, because JSONObject.put with a null value
                // removes the key.
                jsonBody.put(JSON_TRACK_ID, song.getTrackId());
            } catch (JSONException e) {
                Log.e(LikeCountRequest.class.getSimpleName(),
                        "JSONException encoding track id " + song.getTrackId() + ": " + e.getMessage(), e);
                // On failure the server receives an empty JSON object rather than no body.
                return "{}";
            }
            return jsonBody.toString();
        }
    }
}
