/*
 * Holds an artist record read from a server reply, and builds the three POST requests that fetch
 * artists or favorite one. Serialized fields keep the raw strings. The birthdate and the image
 * list are converted on first access and cached in transient fields, which Gson skips by default.
 * ArtistDetailsRequest and ArtistListRequest give HubbardRequest a TypeToken for
 * ResponseWrapper<Artist> or ResponseWrapper<List<Artist>> to describe the expected reply.
 * ArtistFavoriteRequest posts an artist_id body and hands the raw JSON reply to its listener.
 * addLike and removeLike change only the local like count.
 */
package com.quavaren.hubbard.data;

import android.text.Html;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.quavaren.hubbard.volley.HubbardRequest;
import com.quavaren.hubbard.volley.ResponseWrapper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unused"})
public class Artist {

    private static final String JSON_ARTIST_ID = "artist_id";
    private static final String SOLO = "solo";
    // Expects timestamps with a numeric zone offset, for example "...T12:00:00+0000". Locale.US
    // keeps parsing independent of the device locale.
    private final static SimpleDateFormat BIRTH_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    private String id;
    private String name;
    private String photo;
    private int likes;
    private String bio;
    private String birthplace;
    private String birthdate;
    @SerializedName("location_formed")
    private String locationFormed;
    @SerializedName("solo_or_band")
    private String soloOrBand;
    private List<String> labels;
    private List<String> tracks;
    private List<ArtistImage> images;

    // Derived caches filled by getImages and getBirthdate. Being transient, Gson neither reads nor
    // writes them.
    private transient List<String> _imageList;
    private transient Date _birthdate;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhoto() {
        return photo;
    }

    public int getLikes() {
        return likes;
    }

    // Pre-increment, so the caller receives the new count.
    public int addLike() {
        return ++likes;
    }

    // The count never drops below zero. At zero it returns 0 and leaves the field unchanged.
    public int removeLike() {
        if (likes > 0) {
            return --likes;
        } else {
            return 0;
        }
    }

    public CharSequence getBio() {
        // Renders the bio's HTML markup into styled text. A null bio yields an empty string.
        return bio == null ? "" : Html.fromHtml(bio);
    }

    public String getBirthplace() {
        return birthplace;
    }

    public Date getBirthdate() {
        // Parsing runs only while no parsed value is cached. On a ParseException the cache stays
        // null, so every later call parses again, logs again and returns null.
        if (_birthdate == null && birthdate != null) {
            try {
                _birthdate = BIRTH_DATE_FORMAT.parse(birthdate);
            } catch (ParseException e) {
                Log.w(Artist.class.getSimpleName(), "ParseException reading birthdate: " + birthdate);
            }
        }
        return _birthdate;
    }

    public String getLocationFormed() {
        return locationFormed;
    }

    public boolean isSoloArtist() {
        // Only an exact, case-sensitive match counts. Null or any other value means not solo.
        return SOLO.equals(soloOrBand);
    }

    public List<String> getLabels() {
        return labels;
    }

    public List<String> getTracks() {
        return tracks;
    }

    public List<String> getImages() {
        // Built once and cached. With no images and photo "p.jpg" the result is the one-item
        // immutable list ["p.jpg"]; a null photo gives [null].
        if (_imageList == null) {
            if (images == null || images.size() == 0) {
                // Fall back on default photo if we're lacking images
                _imageList = Collections.singletonList(photo);
            } else {
                // One entry per image, holding its src, in the order the images arrived.
                _imageList = new ArrayList<>(images.size());
                for (ArtistImage artistImage : images) {
                    _imageList.add(artistImage.src);
                }
            }
        }
        return _imageList;
    }

    // Builds {"artist_id": id}, and returns null if JSONObject throws.
    private static JSONObject createArtistIdJsonObject(final String artistId) {
        try {
            return new JSONObject().put(JSON_ARTIST_ID, artistId);
        } catch (JSONException e) {
            return null;
        }
    }

    // Posts the artist id as the JSON body and passes the reply object to the listener unchanged.
    public static class ArtistFavoriteRequest extends JsonObjectRequest {
        public ArtistFavoriteRequest(String url, final String artistId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(Method.POST, url, createArtistIdJsonObject(artistId), listener, errorListener);
        }
    }

    public static class ArtistDetailsRequest extends HubbardRequest<Artist> {
        private final String _artistId;

        public ArtistDetailsRequest(String url, final String artistId, Response.Listener<Artist> listener, Response.ErrorListener errorListener) {
            super(new TypeToken<ResponseWrapper<Artist>>(){}, Method.POST, url, listener, errorListener);
            _artistId = artistId;
            // With Volley caching off, every request goes to the server and no reply is stored.
            setShouldCache(false);
        }

        /**
         * Supplies the POST body {"artist_id": id} from the id captured in the constructor.
         */
        @Override
        protected JSONObject getJsonBody() throws JSONException {
            return new JSONObject().put(JSON_ARTIST_ID, _artistId);
        }
    }

    public static class ArtistListRequest extends HubbardRequest<List<Artist>> {
        private static final String JSON_IDS = "ids";

        private final List<String> _artistIds;

        public ArtistListRequest(String url, List<String> artistIds, Response.Listener<List<Artist>> listener, Response.ErrorListener errorListener) {
            super(new TypeToken<ResponseWrapper<List<Artist>>>(){}, Method.POST, url, listener, errorListener);
            _artistIds = artistIds;
            setShouldCache(false);
        }

        @Override
        protected JSONObject getJsonBody() throws JSONException {
            // Sends the ids in list order, for example ["3","7"] becomes {"ids":["3","7"]}.
            return new JSONObject().put(JSON_IDS, new JSONArray(_artistIds));
        }
    }

    private static class ArtistImage {
        public String src;
    }
}
