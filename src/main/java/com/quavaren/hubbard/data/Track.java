/*
 * Represents a track as a Parcelable value, built from a TimelineSong or created empty by the
 * no-arg constructor, and ordered newest first by its timestamp. Artist ids and names are kept in
 * two parallel string lists so they can go through a Parcel. getArtists zips those lists into
 * TimelineSong.Artist objects on demand and caches them, while setFullArtists replaces that cache
 * directly. Two nested Volley requests post track ids: one expects a list of tracks back, and the
 * other posts a single id and returns the raw JSON.
 */
package com.quavaren.hubbard.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.reflect.TypeToken;
import com.quavaren.hubbard.volley.HubbardRequest;
import com.quavaren.hubbard.volley.ResponseWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Track implements Parcelable, Comparable<Track> {

    private static final String JSON_TRACK_ID = "track_id";

    private String id;
    private String name;
    private String formattedArtist;
    private String photo;
    private int likes;
    private long timestamp;
    /**
     * Artist ids, matched by index to _artistNames.
     */
    private List<String> artists;
    /**
     * Names in the same order as the ids in artists; getArtists needs both lists to have the same
     * size.
     */
    private List<String> _artistNames;
    private transient Date _date;
    private transient List<TimelineSong.Artist> _fullArtists;

    public Track() {
        // For Gson and Parcelable
    }

    public Track(TimelineSong song) {
        id = song.getTrackId();
        name = song.getTitle();
        // Copies the already joined artist string, for example "A, B".
        formattedArtist = song.getArtist();
        photo = song.getArtUrl();
        likes = song.getLikes();
        timestamp = song.getTimestamp();

        // Splits each artist into the two parallel lists, each sized to the artist count up front.
        List<TimelineSong.Artist> songArtists = song.getArtists();
        artists = new ArrayList<>(songArtists.size());
        _artistNames = new ArrayList<>(songArtists.size());
        for (TimelineSong.Artist artist : songArtists) {
            artists.add(artist.getId());
            _artistNames.add(artist.getName());
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFormattedArtist() {
        return formattedArtist;
    }

    public String getPhoto() {
        return photo;
    }

    public Date getDate() {
        // Created on the first call and reused afterwards.
        if (_date == null) {
            _date = new Date(timestamp * 1000); // epoch in seconds * 1000 = epoch in millis
        }
        return _date;
    }

    public int getLikes() {
        return likes;
    }

    public int addLike() {
        return ++likes;
    }
    public int removeLike() {
        // Never goes below zero: at 0 it returns 0.
        return (likes > 0) ? --likes : 0;
    }

    public boolean hasFullArtists() {
        // True when artists are cached or can be rebuilt; for example, two ids with two names give
        // true, and two ids with one name give false.
        return _fullArtists != null || (_artistNames != null && artists != null
                && _artistNames.size() == artists.size());
    }

    public List<TimelineSong.Artist> getArtists() {
        if (_fullArtists == null) {
            if (_artistNames == null || artists == null
                    || _artistNames.size() != artists.size()) {
                // Missing or mismatched lists yield null rather than a partial list.
                return null;
            }

            int count = artists.size();
            _fullArtists = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                // Pairs entry i of the ids with entry i of the names.
                _fullArtists.add(new TimelineSong.Artist(artists.get(i), _artistNames.get(i)));
            }
        }
        return _fullArtists;
    }

    public List<String> getArtistIds() {
        return artists;
    }

    /**
     * This cache takes priority over the id and name lists in getArtists and is not written to the
     * Parcel.
     */
    public void setFullArtists(List<Artist> artists) {
        // artists here is the parameter, not the field, so the id and name lists stay unchanged.
        this._fullArtists = new ArrayList<>(artists.size());
        for (Artist artist : artists) {
            this._fullArtists.add(new TimelineSong.Artist(artist.getId(), artist.getName()));
        }
    }

    @Override
    public int compareTo(Track another) {
        // The operands are reversed so newer tracks sort first: a track with timestamp 200 comes
        // before one with 100.
        return another.getDate().compareTo(getDate());
    }

    /**
     * Parcelable
     */

    public static final Parcelable.Creator<Track> CREATOR = new Parcelable.Creator<Track>() {
        @Override
        public Track createFromParcel(Parcel in) {
            // Fields must be read in exactly the order writeToParcel writes them.
            Track track = new Track();
            track.id = in.readString();
            track.name = in.readString();
            track.formattedArtist = in.readString();
            track.photo = in.readString();
            track.likes = in.readInt();
            track.timestamp = in.readLong();
            track.artists = in.createStringArrayList();
            track._artistNames = in.createStringArrayList();
            // The _date and _fullArtists caches are not restored; getArtists rebuilds artists from
            // the two lists.
            return track;
        }

        @Override
        public Track[] newArray(int size) {
            return new Track[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(formattedArtist);
        dest.writeString(photo);
        dest.writeInt(likes);
        dest.writeLong(timestamp);
        // writeStringList accepts a null list, and createStringArrayList reads it back as null.
        dest.writeStringList(artists);
        dest.writeStringList(_artistNames);
    }

    /**
     * Volley Requests
     */

    public static class TrackListRequest extends HubbardRequest<List<Track>> {

        private static final String JSON_IDS = "ids";

        private final List<String> _trackIds;

        public TrackListRequest(String url,
                                List<String> trackIds,
                                Response.Listener<List<Track>> listener,
                                Response.ErrorListener errorListener) {
            // The anonymous TypeToken subclass keeps the full generic type
            // ResponseWrapper<List<Track>> available at runtime despite erasure.
            super(new TypeToken<ResponseWrapper<List<Track>>>(){},
                    Method.POST,
                    url,
                    listener,
                    errorListener);
            // The list is kept by reference and read only when the body is built.
            _trackIds = trackIds;
        }

        @Override
        protected JSONObject getJsonBody() throws JSONException {
            // The body has the form {"ids": [...]}, with the ids in list order.
            return new JSONObject()
                    .put(JSON_IDS, new JSONArray(_trackIds));
        }
    }

    public static class TrackLikeRequest extends JsonObjectRequest {

        public TrackLikeRequest(String url,
                                String id,
                                Response.Listener<JSONObject> listener,
                                Response.ErrorListener errorListener) {
            // The body is built by a static helper because instance state can't be used before the
            // super call.
            super(Method.POST, url, createTrackIdJsonObject(id), listener, errorListener);
        }
    }

    private static JSONObject createTrackIdJsonObject(String id) {
        try {
            return new JSONObject().put(JSON_TRACK_ID, id);
        } catch (JSONException e) {
            // Returns null on JSONException, and Volley's JsonObjectRequest then sends no body.
            return null;
        }
    }
}
