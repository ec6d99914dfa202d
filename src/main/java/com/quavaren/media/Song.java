/*
 * A song entry stamped with the time it was created, or with the time read back from JSON, and
 * stored under one-letter keys. toJson writes the form that PlaylistItem.fromJson hands back to
 * the JSON constructor for type code 1. Equality and hashing use only the title.
 */
package com.quavaren.media;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A song a stream announced, with the title as the stream gave it, usually "Artist - Title". Two
 * songs are equal when their titles are, so a title repeated by the stream counts once.
 */
public class Song extends PlaylistItem {
    private static final String JSON_TITLE = "n";
    private static final String JSON_TIME = "t";
    private static final String JSON_STREAM_ID = "d";
    private static final String JSON_STREAM_NAME = "p";

    private final String _title;
    private final Date _playedAt;
    private final String _streamName;
    private final int _streamId;

    /**
     * playedAt is the moment this constructor runs.
     */
    public Song(String title, String streamName, int streamId) {
        this(title, new Date(), streamName, streamId);
    }

    private Song(String title, Date playedAt, String streamName, int streamId) {
        _title = title;
        _playedAt = playedAt;
        _streamName = streamName;
        _streamId = streamId;
    }

    /**
     * Title and time are required, and a missing one throws JSONException. The stream name falls
     * back to null and the stream id to 0, so entries written without them still load.
     */
    Song(JSONObject json) throws JSONException {
        this(json.getString(JSON_TITLE), new Date(json.getLong(JSON_TIME)), json.optString(JSON_STREAM_NAME, null),
                json.optInt(JSON_STREAM_ID, 0));
    }

    public String getTitle() {
        return _title;
    }

    @Override
    public Date getPlayedAt() {
        return _playedAt;
    }

    @Override
    public int getStreamId() {
        return _streamId;
    }

    @Override
    public String getStreamName() {
        return _streamName;
    }

    @Override
    int getPlaylistItemType() {
        return 1;
    }

    @Override
    JSONObject toJson() throws JSONException {
        // A null stream name leaves its key out, because org.json's put removes a key given null.
        // The JSON constructor then reads that key back as null.
        return new JSONObject()
                .put(JSON_TITLE, _title)
                .put(JSON_TIME, _playedAt.getTime())
                .put(JSON_STREAM_ID, _streamId)
                .put(JSON_STREAM_NAME, _streamName);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Titles are compared exactly, so a difference in case or spacing makes two songs. Time
        // and stream are ignored, so the same title heard on two streams is also equal.
        return _title.equals(((Song) o)._title);
    }

    @Override
    public int hashCode() {
        return _title.hashCode();
    }
}
