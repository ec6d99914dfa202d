/*
 * Holds one ad played on a stream: its ad unit, slot size and optional cart, plus the time it
 * played and the stream's name and id. parseFeed pulls these values from a feed string with a
 * regular expression. toJson and the JSON constructor convert to and from single-letter keys, so
 * the item can be stored and restored. Equality and hashing use only ad unit, size and cart, so
 * the same ad played at another time or on another stream compares equal.
 */
package com.quavaren.media;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DfpAd extends PlaylistItem {
    private static final String JSON_AD_UNIT = "a";
    private static final String JSON_SIZE = "s";
    private static final String JSON_CART = "c";
    private static final String JSON_TIME = "t";
    private static final String JSON_STREAM_ID = "d";
    private static final String JSON_STREAM_NAME = "p";
    /** the common DFP string for Triton ads. */
    static final String TRITON_CUSTOM_DFP = "custom_scast_1";

    /**
     * Group 1 is the text inside the first quotes of defineSlot, and group 2 is the two bracketed
     * numbers, such as "300, 250". Group 3 holds the digits of an optional cart setTargeting call
     * and is null when that part is absent. The cart must appear on the same line, because . does
     * not match line breaks.
     */
    private static final Pattern FEED_PATTERN = Pattern.compile(
            "googletag\\.defineSlot\\('([^']+)', \\[(\\d+, \\d+)](?:.*setTargeting\\('cart', \\['(\\d+)'])?");

    /** returns a DfpAd from a feed string, or null if none is defined. */
    static DfpAd parseFeed(String feed, String streamName, int streamId) {
        if (feed != null) {
            Matcher matcher = FEED_PATTERN.matcher(feed);
            // find takes the first match anywhere in the feed, so any later slots are ignored.
            if (matcher.find()) {
                return new DfpAd(matcher.group(1), matcher.group(2), matcher.group(3), streamName, streamId);
            }
        }
        return null;
    }

    private final String _adUnit;
    private final String _size;
    private final String _cart;
    private final Date _playedAt;
    private final String _streamName;
    private final int _streamId;

    public DfpAd(String adUnit, String size, String cart,
                 String streamName, int streamId) {
        // Stamps the ad with the current time.
        this(adUnit, size, cart, new Date(), streamName, streamId);
    }

    public DfpAd(String adUnit, String size, String cart,
                 Date playedAt, String streamName, int streamId) {
        _adUnit = adUnit;
        _size = size;
        _cart = cart;
        _playedAt = playedAt;
        _streamName = streamName;
        _streamId = streamId;
    }

    /**
     * getString throws JSONException if the ad unit, size or stream name is missing, and getLong
     * does the same for a missing time. A missing stream id defaults to 0.
     */
    DfpAd(JSONObject json) throws JSONException {
        this(json.getString(JSON_AD_UNIT),
                json.getString(JSON_SIZE),
                // the cart is optional and is left out of the JSON when null
                json.isNull(JSON_CART) ? null : json.getString(JSON_CART),
                new Date(json.getLong(JSON_TIME)),
                json.getString(JSON_STREAM_NAME),
                json.optInt(JSON_STREAM_ID, 0));
    }

    public String getAdUnit() {
        return _adUnit;
    }

    public String getSize() {
        return _size;
    }

    public String getCart() {
        return _cart;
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
        return 2;
    }

    @Override
    JSONObject toJson() throws JSONException {
        // Writes the same keys the JSON constructor reads. The time goes out as epoch
        // milliseconds, so new Date(getLong) restores it exactly.
        return new JSONObject()
                .put(JSON_AD_UNIT, _adUnit)
                .put(JSON_SIZE, _size)
                .put(JSON_CART, _cart)
                .put(JSON_TIME, _playedAt.getTime())
                .put(JSON_STREAM_ID, _streamId)
                .put(JSON_STREAM_NAME, _streamName);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DfpAd dfpAd = (DfpAd) o;

        // _adUnit and _size must be non-null, or equals and hashCode throw. parseFeed always
        // supplies both, since groups 1 and 2 are required by the pattern.
        if (!_adUnit.equals(dfpAd._adUnit)) return false;
        if (!_size.equals(dfpAd._size)) return false;
        return _cart != null ? _cart.equals(dfpAd._cart) : dfpAd._cart == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, which keeps the two consistent. A
        // null cart adds 0.
        int result = _adUnit.hashCode();
        result = 31 * result + _size.hashCode();
        result = 31 * result + (_cart != null ? _cart.hashCode() : 0);
        return result;
    }
}
