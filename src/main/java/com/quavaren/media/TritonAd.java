/*
 * Represents an ad cue point as a playlist entry, with its play time, stream name and stream ID.
 * toJson stores these under one-letter keys. The JSON constructor reads them back, turning the
 * cue-point Bundle into a JSON object and back again. Equality and hashing look only at the cue
 * point's contents.
 */
package com.quavaren.media;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.collection.ArraySet;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TritonAd extends PlaylistItem {

    private static final String TAG = TritonAd.class.getSimpleName();

    /**
     * These keys are what stored playlists hold, so renaming one makes saved ads unreadable.
     */
    private static final String JSON_CUE_POINT = "c";
    private static final String JSON_STREAM_ID = "d";
    private static final String JSON_STREAM_NAME = "p";
    private static final String JSON_TIME = "t";

    private final Date _playedAt;
    private final Bundle _cuePoint;
    private final String _streamName;
	private final int _streamId;

    /**
     * Stamps the ad as played at the moment it is constructed.
     */
    public TritonAd(Bundle cuePoint, String streamName, int streamId) {
        this(cuePoint, new Date(), streamName, streamId);
    }

    public TritonAd(Bundle cuePoint, Date playedAt, String streamName, int streamId) {
        this._cuePoint = cuePoint;
        this._playedAt = playedAt;
        this._streamName = streamName;
        this._streamId = streamId;
    }

    /**
     * Cue point, time and name are required and throw JSONException when absent. A missing stream
     * ID becomes 0.
     */
    TritonAd(JSONObject json) throws JSONException {
        this(jsonToBundle(json.getJSONObject(JSON_CUE_POINT)),
                new Date(json.getLong(JSON_TIME)),
                json.getString(JSON_STREAM_NAME),
                json.optInt(JSON_STREAM_ID, 0));
    }

    public Bundle getCuePoint() {
        return _cuePoint;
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
    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put(JSON_CUE_POINT, bundleToJson(_cuePoint))
                .put(JSON_TIME, _playedAt.getTime())
				.put(JSON_STREAM_ID, _streamId)
				.put(JSON_STREAM_NAME, _streamName);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes means instances of a subclass are never equal to a TritonAd.
        if (o == null || getClass() != o.getClass()) return false;

		TritonAd tritonAd = (TritonAd) o;

        // Play time, stream name and ID are ignored, so the same cue point played again counts as
        // a duplicate in SongManager's head check.
        return equalBundles(_cuePoint, tritonAd._cuePoint);
    }

    @Override
    public int hashCode() {
        // Equal cue points have the same keys, whatever Bundle holds them.
        return _cuePoint.keySet().hashCode();
    }

    private static JSONObject bundleToJson(Bundle bundle) throws JSONException {
        JSONObject object = new JSONObject();
		// JSONObject.wrap is public API from KitKat on; earlier releases use the local wrap below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			for (String key : bundle.keySet()) {
				object.put(key, JSONObject.wrap(bundle.get(key)));
			}
		} else {
			for (String key : bundle.keySet()) {
				object.put(key, wrap(bundle.get(key)));
			}
		}

        return object;
    }

	/**
	 * Example traces: 5 gives double 5.0 and int 5, so putInt. 2.5 gives int 2, which differs from
	 * 2.5, so putDouble. The string "12" parses as a number, so putInt 12. "abc" gives NaN and is
	 * stored as a string.
	 */
	private static Bundle jsonToBundle(JSONObject json) {
	    Bundle bundle = new Bundle(json.length());

	    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
	    	String key = keys.next();
			Double doubleVal = json.optDouble(key);
			int intVal = json.optInt(key, Integer.MIN_VALUE);
			String stringVal = json.optString(key);

			Log.d(TAG, "jsonToBundle " + key + ": " + stringVal + " / " + doubleVal + " / " + intVal);

			if (!doubleVal.isNaN()) {
				// The int is widened to double for this comparison, so it matches only when the
				// value has no fractional part and fits in an int.
				if (intVal == doubleVal) {
					bundle.putInt(key, intVal);
				} else {
					bundle.putDouble(key, doubleVal);
				}
			} else if (stringVal != null){
				bundle.putString(key, stringVal);
			}
		}

        return bundle;
	}

	/**
	 * Sizes are compared first as a shortcut. The union of keys then catches same-size bundles
	 * with different keys, and nested Bundles are compared recursively.
	 */
	private static boolean equalBundles(Bundle expected, Bundle actual) {
		if (expected.size() != actual.size()) {
			return false;
		}

		Set<String> keys = new ArraySet<>(expected.keySet());
		keys.addAll(actual.keySet());

		for (String key : keys) {
			if (!expected.containsKey(key) || !actual.containsKey(key)) {
				return false;
			}

			Object expectedValue = expected.get(key);
			Object actualValue = actual.get(key);

			if (expectedValue instanceof Bundle && actualValue instanceof Bundle) {
				if (!equalBundles((Bundle) expectedValue, (Bundle) actualValue)) {
					return false;
				}
			} else if (expectedValue == null) {
				if (actualValue != null) {
					return false;
				}
			} else if (!expectedValue.equals(actualValue)) {
				return false;
			}
		}

		return true;
	}

	// Substitute for JSONObject.wrap on releases before KitKat.
	private static Object wrap(Object o) {
		if (o == null) {
			return JSONObject.NULL;
		}

		if (o instanceof JSONArray || o instanceof JSONObject) {
			return o;
		}

		if (o.equals(JSONObject.NULL)) {
			return o;
		}

		try {
			if (o instanceof Collection) {
				return new JSONArray((Collection) o);
			} else if (o instanceof Map) {
				return new JSONObject((Map) o);
			} else if (o instanceof Boolean ||
					o instanceof Byte ||
					o instanceof Character ||
					o instanceof Double ||
					o instanceof Float ||
					o instanceof Integer ||
					o instanceof Long ||
					o instanceof Short ||
					o instanceof String) {
				return o;
			} else if (o.getClass().getPackage().getName().startsWith("java.")) {
				return o.toString();
			}
		} catch (Exception ignored) { }

		return null;
	}

	@Override
	int getPlaylistItemType() {
		return 3;
	}

}
