/*
 * Base of every played item, with a JSON round trip. toJsonWithType wraps the subclass's own JSON
 * together with its type code. fromJson reads that code back to choose which subclass constructor
 * parses the inner object.
 */
package com.quavaren.media;

import androidx.annotation.NonNull;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Something that went out on a stream: a song or an ad. The natural order puts the newest first.
 * Each kind has a fixed type code, kept with its JSON so a saved playlist reads back as the same
 * kinds: 1 song, 2 DFP ad, 3 Triton ad.
 */
public abstract class PlaylistItem implements Comparable<PlaylistItem> {
    private static final String JSON_TYPE = "type";
    private static final String JSON_ITEM = "item";

    public abstract Date getPlayedAt();

    public abstract int getStreamId();

    public abstract String getStreamName();

    abstract int getPlaylistItemType();

    abstract JSONObject toJson() throws JSONException;

    public JSONObject toJsonWithType() throws JSONException {
        return new JSONObject()
                .put(JSON_TYPE, getPlaylistItemType())
                .put(JSON_ITEM, toJson());
    }

    /**
     * Returns null for an unknown type code.
     */
    static PlaylistItem fromJson(JSONObject json) throws JSONException {
        // The "item" key is read before the type is checked, so a missing item throws
        // JSONException even when the type code is unknown.
        JSONObject item = json.getJSONObject(JSON_ITEM);
        switch (json.getInt(JSON_TYPE)) {
            case 1:
                return new Song(item);
            case 2:
                return new DfpAd(item);
            case 3:
                return new TritonAd(item);
            default:
                // An unknown code gives null rather than throwing, so callers loading a saved list
                // must skip nulls.
                return null;
        }
    }

    @Override
    public int compareTo(@NonNull PlaylistItem other) {
        // The arguments are swapped so that a later time sorts first: an item played at 1000 ms
        // comes before one played at 500 ms.
        return other.getPlayedAt().compareTo(getPlayedAt());
    }
}
