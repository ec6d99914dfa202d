/*
 * Models a reward as the server delivers it and builds the Volley requests that list and enter
 * rewards. Gson fills a Reward reflectively, and custom deserializers reshape the nested location,
 * listen-and-win and promo code JSON into the nested classes here. The type string then decides
 * which of those parts getLocations, isAdvancedPromoCode and the is* checks consult. Each class
 * here is Parcelable, and each CREATOR must read values in exactly the order its writeToParcel
 * writes them; the promo classes share the two static map helpers for this. compareTo gives the
 * list ordering, and the two enter requests turn the reward id and the user's choices into a POST
 * body.
 */
package com.quavaren.hubbard.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.quavaren.hubbard.HubbardUtils;
import com.quavaren.hubbard.volley.HubbardRequest;
import com.quavaren.hubbard.volley.ResponseWrapper;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one reward. The type string is compared against the TYPE_ constants below, and
 * getLocations and isAdvancedPromoCode check it before reading the type-specific fields. Any field
 * added here must also go into both writeToParcel and CREATOR at the same position.
 */
@SuppressWarnings({"MismatchedReadAndWriteOfArray", "MismatchedQueryAndUpdateOfCollection", "unused"})
public class Reward implements Comparable<Reward>, Parcelable {

    // Public source codes. DmrRewardEnterRequest sends whatever source string it is given under
    // its source key without checking it against these.
    public static final String SOURCE_CAROUSEL = "LOG_APCS";
    public static final String SOURCE_NOTIFICATION = "LOG_APPH";
    public static final String SOURCE_OTHER = "LOG_APGN";

    // Pattern for the expiration string. Z expects a numeric offset such as +0000. A string in
    // another shape throws ParseException, and getExpirationDate then falls back as its comment
    // describes.
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    // Values of the type field. Each is matched with equals, which is case-sensitive, so "Daily"
    // matches none of them and isKnownType returns false for it.
    private static final String TYPE_DAILY = "daily";
    private static final String TYPE_WEEKLY = "weekly";
    private static final String TYPE_MONTHLY = "monthly";
    private static final String TYPE_ALL_TIME = "alltime";
    private static final String TYPE_APP_ONLY = "app";
    private static final String TYPE_SMART_SPEAKER = "smartspeaker";
    private static final String TYPE_GEOLOCATION = "geolocation";
    private static final String TYPE_QR_CODE = "qrcode";
    private static final String TYPE_PROMO_CODE = "promocode";
    private static final String TYPE_DMR = "listen-and-win";

    private int id;
    private String title;
    private String photo;
    private String type;
    // Exposed through getListeningTime rather than a getter named after the field.
    private int hours;
    private String content;
    private String description;
    // Raw expiration string, parsed lazily into _expirationDate by getExpirationDate.
    private String expiration;
    private boolean entered;
    private boolean achieved;
    private int entries;
    private int available;
    private String rulesUrl;
    private String hoursMessage;
    private int totalWinners;
    private int totalEntries;
    private List<ExtraFields> extraFields;
    private boolean featured;
    private boolean appIsFeatured;
    private String appIsFeaturedTitle;
    private String appMessageNotLoggedIn;
    private String appMessageLoggedIn;
    private boolean isDailyFrequency;

    // Both lists hold Geolocation but come from differently keyed JSON. The QR list is converted
    // from QrCodeLocation by its deserializer, so callers of getLocations handle one element type.
    @JsonAdapter(GeolocationListDeserializer.class)
    @SerializedName("geolocation")
    private List<Geolocation> locations;

    @JsonAdapter(QrCodeLocationListDeserializer.class)
    @SerializedName("qrcodeLocation")
    private List<Geolocation> qrCodeLocations;

    private ListenAndWinFields listenAndWinFields;

    @SerializedName("promocodeFields")
    private PromoCodeFields promoCodeFields;

    // transient makes Gson skip this field, and writeToParcel does not write it. An unparcelled
    // Reward therefore parses expiration again on first use, and a fallback "now" is taken at that
    // later moment.
    private transient Date _expirationDate;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPhoto() {
        return photo;
    }

    // Returns the hours field unchanged; no unit conversion happens here.
    public int getListeningTime() {
        return hours;
    }

    // Prefers description and falls back to content when description is null or empty. The chosen
    // HTML becomes styled text through Html.fromHtml and then passes through
    // HubbardUtils.trimTrailingWhitespace. When description is empty and content is null the
    // result is an empty string, never null. An empty content string is not treated like null and
    // still goes through the conversion.
    public CharSequence getDescription() {
        if (TextUtils.isEmpty(description)) {
            if (content == null) {
                return "";
            } else {
                //noinspection deprecation
                return HubbardUtils.trimTrailingWhitespace(Html.fromHtml(content));
            }
        } else {
            //noinspection deprecation
            return HubbardUtils.trimTrailingWhitespace(Html.fromHtml(description));
        }
    }

    // Picks the source text by the same rules as getDescription but returns the HTML unconverted,
    // so the two methods always draw on the same text.
    public String getRawDescription() {
        if (TextUtils.isEmpty(description)) {
            if (content == null) {
                return "";
            } else {
                return content;
            }
        } else {
            return description;
        }
    }

    // Never returns null; a missing message becomes an empty string.
    public String getRawRequirement() {
        return hoursMessage == null ? "" : hoursMessage;
    }

    // Parsed once and cached. When it is missing or parsing fails, the time of the first call is
    // stored instead.
    // The reward then reads as expiring at that moment, and every later call returns that same
    // instant.
    public Date getExpirationDate() {
        if (_expirationDate == null) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
                _expirationDate = sdf.parse(expiration);
            } catch (ParseException | NullPointerException e) {
                _expirationDate = new Date();
            }
        }
        return _expirationDate;
    }

    public boolean isEntered() {
        return entered;
    }

    public boolean isAchieved() {
        return achieved;
    }

    public int getEntries() {
        return entries;
    }

    public int getAvailable() {
        return available;
    }

    public String getRulesUrl() {
        return rulesUrl;
    }

    public int getTotalWinners() {
        return totalWinners;
    }

    public int getTotalEntries() {
        return totalEntries;
    }

    public boolean isDaily() {
        return TYPE_DAILY.equals(type);
    }

    public boolean isWeekly() {
        return TYPE_WEEKLY.equals(type);
    }

    public boolean isMonthly() {
        return TYPE_MONTHLY.equals(type);
    }

    public boolean isAllTime() {
        return TYPE_ALL_TIME.equals(type);
    }

    public boolean isAppOnly() {
        return TYPE_APP_ONLY.equals(type);
    }

    public boolean isSmartSpeaker() {
        return TYPE_SMART_SPEAKER.equals(type);
    }

    public boolean isGeolocation() {
        return TYPE_GEOLOCATION.equals(type);
    }

    public boolean isQrCode() {
        return TYPE_QR_CODE.equals(type);
    }

    public boolean isPromoCode() {
        return TYPE_PROMO_CODE.equals(type);
    }

    // The null check means a promocode reward without promocodeFields counts as basic. isPromoCode
    // stays true for both the basic and the advanced kind.
    public boolean isAdvancedPromoCode() {
        return TYPE_PROMO_CODE.equals(type) && promoCodeFields != null && promoCodeFields.isAdvanced();
    }

    public boolean isDmr() {
        return TYPE_DMR.equals(type);
    }

    // A null or unrecognised type yields false. Promocode and listen-and-win count as known types
    // even though only some of the ordering in compareTo covers them.
    public boolean isKnownType() {
        return isDaily() || isWeekly() || isMonthly() || isAllTime() || isAppOnly() || isSmartSpeaker() || isGeolocation() || isQrCode() || isPromoCode() || isDmr();
    }

    // Covers only the four period types; app-only and every other type are not time based.
    public boolean isTimeBased() {
        return isDaily() || isWeekly() || isMonthly() || isAllTime();
    }

    // True for every type other than geolocation and qrcode, including a null type and unknown
    // types.
    public boolean isCompleteProfileRequired() {
        return !TYPE_GEOLOCATION.equals(type) && !TYPE_QR_CODE.equals(type);
    }

    public List<ExtraFields> getExtraFields() {
        return extraFields;
    }

    public boolean isFeatured() {
        return featured;
    }

    public boolean isAppFeatured() {
        return appIsFeatured;
    }

    public String getAppIsFeaturedTitle() {
        return appIsFeaturedTitle;
    }

    public String getAppMessageNotLoggedIn() {
        return appMessageNotLoggedIn;
    }

    public String getAppMessageLoggedIn() {
        return appMessageLoggedIn;
    }

    public boolean isDailyFrequency() {
        return isDailyFrequency;
    }

    // Returns the list that matches the type: geolocation reads locations and qrcode reads
    // qrCodeLocations. Every other type gets null, even if a list was parsed for it.
    public List<Geolocation> getLocations() {
        if (isGeolocation()) {
            return locations;
        } else if (isQrCode()) {
            return qrCodeLocations;
        } else {
            return null;
        }
    }

    public ListenAndWinFields getListenAndWinFields() {
        return listenAndWinFields;
    }

    public PromoCodeFields getPromoCodeFields() {
        return promoCodeFields;
    }

    // The appKey becomes a JSON key with the value yes in the request body. optInSelections may be
    // null or empty; in either case no opt_in_fields array is sent.
    public RewardEnterRequest getEnterRequest(String uri, String appKey, SimpleArrayMap<String, Boolean> optInSelections, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        return new RewardEnterRequest(uri, appKey, id, optInSelections, listener, errorListener);
    }

    // times is passed on as the request's tags, and each tag becomes a key set to true in the
    // body.
    public DmrRewardEnterRequest getDmrEnterRequest(String uri, String source, List<String> times, boolean notificationsEnabled, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        return new DmrRewardEnterRequest(uri, id, source, times, notificationsEnabled, listener, errorListener);
    }

    // Sorts featured rewards first, then non-null types before null ones, then by type in this
    // order: daily, weekly, monthly, alltime, app, listen-and-win, smartspeaker, geolocation,
    // qrcode. Each step returns as soon as either side matches, so a featured weekly reward ranks
    // ahead of a non-featured daily one (-1). Promocode and unknown types match no step, so they
    // fall after qrcode and compare as 0 with each other. With no tie-break on id, rewards of
    // equal rank keep the order a stable sort receives them in.
    @Override
    public int compareTo(Reward o) {
        if (featured) {
            return o.featured ? 0 : -1;
        } else {
            if (o.featured) {
                return 1;
            }
        }

        if (type == null) {
            return o.type == null ? 0 : 1;
        } else {
            if (o.type == null) {
                return -1;
            }
        }

        // Each block ranks one type ahead of every type checked after it. Moving a block changes
        // the sort order, and a type without a block ends up tied at the end.
        if (TYPE_DAILY.equals(type)) {
            return TYPE_DAILY.equals(o.type) ? 0 : -1;
        } else {
            if (TYPE_DAILY.equals(o.type)) {
                return 1;
            }
        }
        if (TYPE_WEEKLY.equals(type)) {
            return TYPE_WEEKLY.equals(o.type) ? 0 : -1;
        } else {
            if (TYPE_WEEKLY.equals(o.type)) {
                return 1;
            }
        }
        if (TYPE_MONTHLY.equals(type)) {
            return TYPE_MONTHLY.equals(o.type) ? 0 : -1;
        }
        else {
            if (TYPE_MONTHLY.equals(o.type)) {
                return 1;
            }
        }
        if (TYPE_ALL_TIME.equals(type)) {
            return TYPE_ALL_TIME.equals(o.type) ? 0 : -1;
        } else {
            if (TYPE_ALL_TIME.equals(o.type)) {
                return 1;
            }
        }
        if (TYPE_APP_ONLY.equals(type)) {
            return TYPE_APP_ONLY.equals(o.type) ? 0 : -1;
        } else {
            if (TYPE_APP_ONLY.equals(o.type)) {
                return 1;
            }
        }
        if (TYPE_DMR.equals(type)) {
            return TYPE_DMR.equals(o.type) ? 0 : -1;
        } else {
            if (TYPE_DMR.equals(o.type)) {
                return 1;
            }
        }
        if (TYPE_SMART_SPEAKER.equals(type)) {
            return TYPE_SMART_SPEAKER.equals(o.type) ? 0 : -1;
        } else {
            if (TYPE_SMART_SPEAKER.equals(o.type)) {
                return 1;
            }
        }
        if (TYPE_GEOLOCATION.equals(type)) {
            return TYPE_GEOLOCATION.equals(o.type) ? 0 : -1;
        } else {
            if (TYPE_GEOLOCATION.equals(o.type)) {
                return 1;
            }
        }
        if (TYPE_QR_CODE.equals(type)) {
            return TYPE_QR_CODE.equals(o.type) ? 0 : -1;
        } else {
            if (TYPE_QR_CODE.equals(o.type)) {
                return 1;
            }
        }
        return 0;
    }

    // Reads fields in exactly the order writeToParcel writes them; one missing or extra read
    // shifts every later value. Booleans travel as 1 or 0, and the expiration cache is rebuilt on
    // demand rather than read.
    public static final Creator<Reward> CREATOR = new Creator<Reward>() {
        @Override
        public Reward createFromParcel(Parcel source) {
            // The no-argument constructor is used and private fields are assigned directly, which
            // works because CREATOR is nested in Reward.
            Reward reward = new Reward();
            reward.id = source.readInt();
            reward.title = source.readString();
            reward.photo = source.readString();
            reward.type = source.readString();
            reward.hours = source.readInt();
            reward.content = source.readString();
            reward.description = source.readString();
            reward.expiration = source.readString();
            reward.entered = source.readInt() == 1;
            reward.achieved = source.readInt() == 1;
            reward.entries = source.readInt();
            reward.available = source.readInt();
            reward.rulesUrl = source.readString();
            reward.hoursMessage = source.readString();
            reward.totalWinners = source.readInt();
            reward.totalEntries = source.readInt();
            reward.extraFields = source.createTypedArrayList(ExtraFields.CREATOR);
            reward.featured = source.readInt() == 1;
            reward.appIsFeatured = source.readInt() == 1;
            reward.appIsFeaturedTitle = source.readString();
            reward.appMessageNotLoggedIn = source.readString();
            reward.appMessageLoggedIn = source.readString();
            reward.isDailyFrequency = source.readInt() == 1;
            reward.locations = source.createTypedArrayList(Geolocation.CREATOR);
            reward.qrCodeLocations = source.createTypedArrayList(Geolocation.CREATOR);
            reward.listenAndWinFields = source.readParcelable(ListenAndWinFields.class.getClassLoader());
            reward.promoCodeFields = source.readParcelable(PromoCodeFields.class.getClassLoader());
            return reward;
        }

        @Override
        public Reward[] newArray(int size) {
            return new Reward[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    // Lists use writeTypedList, so each element writes itself through its own writeToParcel. A
    // null list is written as a marker and comes back as null from createTypedArrayList rather
    // than as an empty list.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(photo);
        dest.writeString(type);
        dest.writeInt(hours);
        dest.writeString(content);
        dest.writeString(description);
        dest.writeString(expiration);
        dest.writeInt(entered ? 1 : 0);
        dest.writeInt(achieved ? 1 : 0);
        dest.writeInt(entries);
        dest.writeInt(available);
        dest.writeString(rulesUrl);
        dest.writeString(hoursMessage);
        dest.writeInt(totalWinners);
        dest.writeInt(totalEntries);
        dest.writeTypedList(extraFields);
        dest.writeInt(featured ? 1 : 0);
        dest.writeInt(appIsFeatured ? 1 : 0);
        dest.writeString(appIsFeaturedTitle);
        dest.writeString(appMessageNotLoggedIn);
        dest.writeString(appMessageLoggedIn);
        dest.writeInt(isDailyFrequency ? 1 : 0);
        dest.writeTypedList(locations);
        dest.writeTypedList(qrCodeLocations);
        // writeParcelable records the class name ahead of the data, and readParcelable resolves it
        // with the class loader given on the read side. A null object reads back as null.
        dest.writeParcelable(listenAndWinFields, 0);
        dest.writeParcelable(promoCodeFields, 0);
    }

    // Writes the entry count, then each key followed by its string list. A null map writes -1 so
    // that it reads back as null, while an empty map writes 0 and reads back as an empty map.
    // Example: {"a": ["x","y"]} writes 1, then "a", then the two-element list.
    private static void writeMapListStringToParcel(Map<String, List<String>> map, Parcel dest) {
        if (map != null) {
            dest.writeInt(map.size());
            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeStringList(entry.getValue());
            }
        } else {
            dest.writeInt(-1);
        }
    }

    // Mirror of writeMapListStringToParcel, reading a count and then that many key and list pairs.
    // The result is always a HashMap whatever map type was written, so an ArrayMap from
    // PromoTimesDeserializer comes back as a HashMap after parcelling.
    private static Map<String, List<String>> readMapListStringFromParcel(Parcel source) {
        int size = source.readInt();
        if (size < 0) {
            return null;
        } else {
            Map<String, List<String>> map = new HashMap<>(size);
            for (int i = 0; i < size; i++) {
                map.put(source.readString(), source.createStringArrayList());
            }
            return map;
        }
    }

    // The anonymous TypeToken subclass keeps the full generic type ResponseWrapper<List<Reward>>
    // available at runtime so the response can be turned into Rewards. setShouldCache(false) makes
    // Volley skip its response cache, so each list request goes to the network.
    public static class RewardListRequest extends HubbardRequest<List<Reward>> {

        public RewardListRequest(String uri, Response.Listener<List<Reward>> listener, Response.ErrorListener errorListener) {
            super(new TypeToken<ResponseWrapper<List<Reward>>>() {}, Method.POST, uri, listener, errorListener);
            setShouldCache(false);
        }
    }

    // Body example: reward id 42, app key k and selections {news=true} produce
    // {"reward_id":42,"k":"yes","opt_in_fields":[{"key":"news","value":true}]}.
    public static class RewardEnterRequest extends HubbardRequest<String> {

        private static final String JSON_REWARD_ID = "reward_id";
        private static final String JSON_OPT_IN_FIELDS = "opt_in_fields";
        private static final String JSON_KEY = "key";
        private static final String JSON_VALUE = "value";

        private static final String JSON_YES = "yes";

        private final int _rewardId;
        private final String _appKey;
        private final SimpleArrayMap<String, Boolean> _optInSelections;

        /**
         * The constructor is private, so Reward.getEnterRequest is the only way to build one.
         * DefaultRetryPolicy(15000, 0, 1.5f) sets a 15 second timeout and zero retries. The 1.5
         * backoff multiplier only scales the timeout between retries, so it has no effect here and
         * each entry is attempted once.
         */
        private RewardEnterRequest(String uri, String appKey, int rewardId, SimpleArrayMap<String, Boolean> optInSelections, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(new TypeToken<ResponseWrapper<String>>() {}, Method.POST, uri, listener, errorListener);
            _rewardId = rewardId;
            _appKey = appKey;
            _optInSelections = optInSelections;
            setShouldCache(false);
            setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1.5f));
        }

        /**
         * Builds the body from the fields captured at construction each time it is called. Opt-in
         * entries follow the SimpleArrayMap index order, read with keyAt and valueAt.
         */
        @Override
        protected JSONObject getJsonBody() throws JSONException {
            JSONObject json = new JSONObject()
                    .put(JSON_REWARD_ID, _rewardId)
                    .put(_appKey, JSON_YES);

            // The size check means an empty map adds no opt_in_fields key at all, rather than
            // adding an empty array.
            if (_optInSelections != null && _optInSelections.size() > 0) {
                JSONArray array = new JSONArray();
                for (int i = 0, n = _optInSelections.size(); i < n; i++) {
                    JSONObject entry = new JSONObject()
                            .put(JSON_KEY, _optInSelections.keyAt(i))
                            .put(JSON_VALUE, _optInSelections.valueAt(i).booleanValue());
                    array.put(entry);
                }
                json.put(JSON_OPT_IN_FIELDS, array);
            }

            // Logs the complete body, app key included, at debug level.
            Log.d("RewardEnterRequest", "Body: " + json);
            return json;
        }
    }

    // Body example: reward id 7, source LOG_APPH, tags [mon-am, fri-pm] and notifications on give
    // {"reward_id":7,"source":"LOG_APPH","times":{"mon-am":true,"fri-pm":true},"enable_notifications":true}.
    public static class DmrRewardEnterRequest extends HubbardRequest<String> {

        private static final String JSON_REWARD_ID = "reward_id";
        private static final String JSON_SOURCE = "source";
        private static final String JSON_TIMES = "times";
        private static final String JSON_ENABLE_NOTIFICATIONS = "enable_notifications";

        private final int _rewardId;
        private final String _source;
        private final List<String> _tags;
        private final boolean _notificationsEnabled;

        /**
         * Private like RewardEnterRequest's constructor; Reward.getDmrEnterRequest builds it. It
         * uses the same 15 second timeout with no retries and no caching.
         */
        private DmrRewardEnterRequest(String uri, int rewardId, String source, List<String> tags, boolean notificationsEnabled, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(new TypeToken<ResponseWrapper<String>>() {}, Method.POST, uri, listener, errorListener);
            _rewardId = rewardId;
            _source = source;
            _tags = tags;
            _notificationsEnabled = notificationsEnabled;
            setShouldCache(false);
            setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1.5f));
        }

        @Override
        protected JSONObject getJsonBody() throws JSONException {
            // times is sent as an object, not an array: each tag becomes a key set to true, so a
            // repeated tag collapses into one key. The loop needs a non-null tag list.
            JSONObject times = new JSONObject();
            for (String tag : _tags) {
                times.put(tag, true);
            }
            JSONObject json = new JSONObject()
                    .put(JSON_REWARD_ID, _rewardId)
                    .put(JSON_SOURCE, _source)
                    .put(JSON_TIMES, times)
                    .put(JSON_ENABLE_NOTIFICATIONS, _notificationsEnabled);

            Log.d("DmrRewardEnterRequest", "Body: " + json);
            return json;
        }
    }

    // Keeps the coordinates as the strings received and turns them into a LatLng only in
    // getLocation. The parcel carries the four strings, not the cached LatLng, which is rebuilt
    // after unparcelling.
    public static class Geolocation implements Parcelable {

        @SerializedName("geolocation_label")
        private final String _label;

        @SerializedName("geolocation")
        private final String _address;

        @SerializedName("geolocation_lat")
        private final String _latitude;

        @SerializedName("geolocation_lng")
        private final String _longitude;

        private transient LatLng _location;

        /**
         * Package-private. CREATOR and QrCodeLocation.toGeolocation build instances through it,
         * while Gson sets the final fields reflectively when it reads JSON.
         */
        Geolocation(String label, String address, String latitude, String longitude) {
            _label = label;
            _address = address;
            _latitude = latitude;
            _longitude = longitude;
        }

        public String getLabel() {
            return _label;
        }

        public String getAddress() {
            return _address;
        }

        /**
         * Computed once and cached. Coordinates that are missing or do not parse as numbers are
         * logged and become 0,0. The fallback is cached too, so the warning appears once per
         * instance.
         */
        public LatLng getLocation() {
            if (_location == null) {
                try {
                    _location = new LatLng(Double.parseDouble(_latitude), Double.parseDouble(_longitude));
                } catch (NumberFormatException | NullPointerException e) {
                    Log.w(Reward.class.getSimpleName(), "Unable to parse location for " + _label + ": " + _latitude + ", " + _longitude);
                    _location = new LatLng(0, 0);
                }
            }
            return _location;
        }

        @SuppressWarnings("unused")
        public static final Parcelable.Creator<Geolocation> CREATOR = new Parcelable.Creator<Geolocation>() {
            @Override
            public Geolocation createFromParcel(Parcel source) {
                // Java evaluates arguments left to right, so the four readString calls take label,
                // address, latitude and longitude in the order writeToParcel writes them.
                return new Geolocation(source.readString(), source.readString(), source.readString(), source.readString());
            }

            @Override
            public Geolocation[] newArray(int size) {
                return new Geolocation[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(_label);
            dest.writeString(_address);
            dest.writeString(_latitude);
            dest.writeString(_longitude);
        }
    }

    // Accepts only an array. Any other JSON value, such as an object or a string, yields an empty
    // list instead of a parse error. Each element is read by the context into Geolocation using
    // its geolocation_* key names.
    public static class GeolocationListDeserializer implements JsonDeserializer<List<Geolocation>> {

        @Override
        public List<Geolocation> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

            if (json.isJsonArray()) {
                JsonArray array = json.getAsJsonArray();
                if (array.size() > 0) {
                    List<Geolocation> list = new ArrayList<>(array.size());
                    for (JsonElement element : array) {
                        list.add(context.deserialize(element, Geolocation.class));
                    }
                    return list;
                }
            }
            // Collections.emptyList is immutable, so code that tries to add to the list of a
            // reward with no locations gets UnsupportedOperationException.
            return Collections.emptyList();
        }
    }

    // Same shape as GeolocationListDeserializer, but the elements carry qrcode_* keys. Each
    // element is read as a QrCodeLocation and converted, so getLocations can return either list as
    // Geolocation.
    public static class QrCodeLocationListDeserializer implements JsonDeserializer<List<Geolocation>> {

        @Override
        public List<Geolocation> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

            if (json.isJsonArray()) {
                JsonArray array = json.getAsJsonArray();
                if (array.size() > 0) {
                    List<Geolocation> list = new ArrayList<>(array.size());
                    for (JsonElement element : array) {
                        QrCodeLocation qrCodeLocation = context.deserialize(element, QrCodeLocation.class);
                        list.add(qrCodeLocation.toGeolocation());
                    }
                    return list;
                }
            }
            return Collections.emptyList();
        }
    }

    // Exists only to map the qrcode_* key names. Its longitude key is qrcode_lon, whereas
    // Geolocation uses geolocation_lng.
    static class QrCodeLocation {

        @SerializedName("qrcode_location_label")
        private final String _label;

        @SerializedName("qrcode_location")
        private final String _address;

        @SerializedName("qrcode_lat")
        private final String _latitude;

        @SerializedName("qrcode_lon")
        private final String _longitude;

        QrCodeLocation(String label, String address, String latitude, String longitude) {
            _label = label;
            _address = address;
            _latitude = latitude;
            _longitude = longitude;
        }

        /**
         * Copies the four strings across unchanged; coordinate parsing is left to
         * Geolocation.getLocation.
         */
        Geolocation toGeolocation() {
            return new Geolocation(_label, _address, _latitude, _longitude);
        }
    }

    // Listen-and-win settings. times lists the slots offered for each day, and userTimes holds the
    // slot keys the user already chose. The writeToParcel order must match the argument order
    // CREATOR passes to the constructor.
    public static class ListenAndWinFields implements Parcelable {

        @SerializedName("registration_banner")
        private final String registrationBanner;

        @SerializedName("registration_title")
        private final String registrationTitle;

        @SerializedName("registration_description")
        private final String registrationDescription;

        @SerializedName("consent_checkbox_copy")
        private final String consentLabel;

        @SerializedName("consent_statement")
        private final String consentTerms;

        @SerializedName("entry_message")
        private final String entryMessage;

        /**
         * Each element is built by DailyTimesDeserializer through the adapter declared on the
         * DailyTimes class.
         */
        private final List<DailyTimes> times;

        @JsonAdapter(UserTimesDeserializer.class)
        @SerializedName("times_user_preferences")
        private final List<String> userTimes;

        @SerializedName("allow_notification_checkbox")
        private final boolean notificationCheckboxAllowed;

        @SerializedName("enable_notifications")
        private final boolean notificationEnabled;

        public ListenAndWinFields(String registrationBanner, String registrationTitle, String registrationDescription, String consentLabel, String consentTerms, String entryMessage, List<DailyTimes> times, List<String> userTimes, boolean notificationCheckboxAllowed, boolean notificationEnabled) {
            this.registrationBanner = registrationBanner;
            this.registrationTitle = registrationTitle;
            this.registrationDescription = registrationDescription;
            this.consentLabel = consentLabel;
            this.consentTerms = consentTerms;
            this.entryMessage = entryMessage;
            this.times = times;
            this.userTimes = userTimes;
            this.notificationCheckboxAllowed = notificationCheckboxAllowed;
            this.notificationEnabled = notificationEnabled;
        }

        public String getRegistrationBanner() {
            return registrationBanner;
        }

        public String getRegistrationTitle() {
            return registrationTitle;
        }

        public String getRegistrationDescription() {
            return registrationDescription;
        }

        public String getConsentLabel() {
            return consentLabel;
        }

        public String getConsentTerms() {
            return consentTerms;
        }

        public String getEntryMessage() {
            return entryMessage;
        }

        public List<DailyTimes> getTimes() {
            return times;
        }

        /**
         * Never returns null. A missing times_user_preferences, a value that is not an object, or
         * an empty object all leave userTimes null, and any of these reads as an empty list here.
         */
        public List<String> getUserTimes() {
            return userTimes == null ? Collections.emptyList() : userTimes;
        }

        public boolean isNotificationCheckboxAllowed() {
            return notificationCheckboxAllowed;
        }

        public boolean isNotificationEnabled() {
            return notificationEnabled;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(registrationBanner);
            dest.writeString(registrationTitle);
            dest.writeString(registrationDescription);
            dest.writeString(consentLabel);
            dest.writeString(consentTerms);
            dest.writeString(entryMessage);
            dest.writeTypedList(times);
            dest.writeStringList(userTimes);
            dest.writeInt(notificationCheckboxAllowed ? 1 : 0);
            dest.writeInt(notificationEnabled ? 1 : 0);
        }

        @SuppressWarnings("unused")
        public static final Parcelable.Creator<ListenAndWinFields> CREATOR = new Parcelable.Creator<ListenAndWinFields>() {

            @Override
            public ListenAndWinFields createFromParcel(Parcel source) {
                // Arguments evaluate left to right, so these reads follow the write order: six
                // strings, the day list, the user times, then the two flags.
                return new ListenAndWinFields(source.readString(), source.readString(), source.readString(),
                        source.readString(), source.readString(), source.readString(),
                        source.createTypedArrayList(DailyTimes.CREATOR), source.createStringArrayList(),
                        source.readInt() == 1, source.readInt() == 1);
            }

            @Override
            public ListenAndWinFields[] newArray(int size) {
                return new ListenAndWinFields[size];
            }
        };
    }

    // Gson builds this only through DailyTimesDeserializer, which turns a one-key object such as
    // {"monday": [...]} into the day monday with that list.
    @JsonAdapter(DailyTimesDeserializer.class)
    public static class DailyTimes implements Parcelable {

        private final String day;
        private final List<KeyAndValue> times;

        public DailyTimes(String day, List<KeyAndValue> times) {
            this.day = day;
            this.times = times;
        }

        public String getDay() {
            return day;
        }

        public List<KeyAndValue> getTimes() {
            return times;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(day);
            dest.writeTypedList(times);
        }

        @SuppressWarnings("unused")
        public static final Creator<DailyTimes> CREATOR = new Creator<DailyTimes>() {
            @Override
            public DailyTimes createFromParcel(Parcel source) {
                return new DailyTimes(source.readString(), source.createTypedArrayList(KeyAndValue.CREATOR));
            }

            @Override
            public DailyTimes[] newArray(int size) {
                return new DailyTimes[size];
            }
        };
    }

    // One label and value pair, taken from a one-key JSON object by KeyAndValueDeserializer.
    @JsonAdapter(KeyAndValueDeserializer.class)
    public static class KeyAndValue implements Parcelable {

        private final String key;
        private final String value;

        public KeyAndValue(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(key);
            dest.writeString(value);
        }

        @SuppressWarnings("unused")
        public static final Creator<KeyAndValue> CREATOR = new Creator<KeyAndValue>() {
            @Override
            public KeyAndValue createFromParcel(Parcel source) {
                return new KeyAndValue(source.readString(), source.readString());
            }

            @Override
            public KeyAndValue[] newArray(int size) {
                return new KeyAndValue[size];
            }
        };
    }

    // Example: {"am":"08:00"} gives key am and value 08:00. Only the first entry is kept, in the
    // order the deserialized map iterates, so for {"am":"08:00","pm":"17:00"} the pm entry is not
    // read. A value that is not an object, or an empty object, yields null.
    public static class KeyAndValueDeserializer implements JsonDeserializer<KeyAndValue> {

        /**
         * Built lazily on first use and shared by all instances. The anonymous TypeToken keeps the
         * generic Map<String, String> type available to Gson.
         */
        private static Type type;

        @Override
        public KeyAndValue deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

            if (json.isJsonObject()) {
                if (type == null) {
                    type = new TypeToken<Map<String, String>>() {}.getType();
                }
                Map<String, String> keyAndValue = context.deserialize(json, type);
                if (keyAndValue != null && !keyAndValue.isEmpty()) {
                    Map.Entry<String, String> entry = keyAndValue.entrySet().iterator().next();
                    return new KeyAndValue(entry.getKey(), entry.getValue());
                }
            }
            return null;
        }
    }

    // Example: {"monday":[{"am":"08:00"},{"pm":"17:00"}]} gives the day monday with two
    // KeyAndValue entries, each read through KeyAndValueDeserializer. Only the first key of the
    // object is used; a value that is not an object, or an empty object, gives null.
    public static class DailyTimesDeserializer implements JsonDeserializer<DailyTimes> {

        /**
         * Lazily built and shared like the type in KeyAndValueDeserializer, here for a map of day
         * to pair list.
         */
        private static Type type;

        @Override
        public DailyTimes deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

            if (json.isJsonObject()) {
                if (type == null) {
                    type = new TypeToken<Map<String, List<KeyAndValue>>>() {}.getType();
                }
                Map<String, List<KeyAndValue>> keyAndValue = context.deserialize(json, type);
                if (keyAndValue != null && !keyAndValue.isEmpty()) {
                    Map.Entry<String, List<KeyAndValue>> entry = keyAndValue.entrySet().iterator().next();
                    return new DailyTimes(entry.getKey(), entry.getValue());
                }
            }
            return null;
        }
    }

    // Example: {"mon-am":true,"mon-pm":false} gives [mon-am]. A value that is not an object, or an
    // empty object, gives null, and ListenAndWinFields.getUserTimes turns that into an empty list.
    public static class UserTimesDeserializer implements JsonDeserializer<List<String>> {

        /**
         * Lazily built and shared, holding the Map<String, Boolean> type read from the JSON
         * object.
         */
        private static Type type;

        @Override
        public List<String> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

            if (json.isJsonObject()) {

                // map of each time to whether the user selected it; only selected times are kept

                if (type == null) {
                    type = new TypeToken<Map<String, Boolean>>() {}.getType();
                }
                Map<String, Boolean> user = context.deserialize(json, type);
                if (user != null && !user.isEmpty()) {
                    List<String> times = new ArrayList<>(user.size());
                    for (Map.Entry<String, Boolean> entry : user.entrySet()) {
                        if (entry.getValue()) {
                            times.add(entry.getKey());
                        }
                    }
                    return times;
                }
            }
            return null;
        }
    }

    // Promo code settings. type decides isAdvanced, timeLimitMinutes arrives as a string and is
    // parsed on demand, and notificationEnabled is the only field that can change after
    // construction.
    public static class PromoCodeFields implements Parcelable {

        private final String type;

        @SerializedName("timeLimitMin")
        private final String timeLimitMinutes;

        @JsonAdapter(PromoCodeTimesDeserializer.class)
        @SerializedName("datetimesWeb")
        private final PromoCodeTimes times;

        @SerializedName("allow_notification_checkbox")
        private final boolean notificationCheckboxAllowed;

        @JsonAdapter(PromoUserEntriesDeserializer.class)
        @SerializedName("user_date_time_entries")
        private final Map<String, List<String>> userEntries;

        @SerializedName("enable_notifications")
        private boolean notificationEnabled;

        public PromoCodeFields(String type, String timeLimitMinutes, PromoCodeTimes times, boolean notificationCheckboxAllowed, Map<String, List<String>> userEntries, boolean notificationEnabled) {
            this.type = type;
            this.timeLimitMinutes = timeLimitMinutes;
            this.times = times;
            this.notificationCheckboxAllowed = notificationCheckboxAllowed;
            this.userEntries = userEntries;
            this.notificationEnabled = notificationEnabled;
        }

        public String getType() {
            return type;
        }

        /**
         * Parsed on every call. "15" gives 15, while "15.5", an empty string or a missing value
         * gives 0, because Integer.parseInt throws NumberFormatException for all three, null
         * included.
         */
        public int getTimeLimitMinutes() {
            try {
                return Integer.parseInt(timeLimitMinutes);
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        public PromoCodeTimes getTimes() {
            return times;
        }

        public boolean isNotificationCheckboxAllowed() {
            return notificationCheckboxAllowed;
        }

        public Map<String, List<String>> getUserEntries() {
            return userEntries;
        }

        public boolean isNotificationEnabled() {
            return notificationEnabled;
        }

        /**
         * The new value is written by writeToParcel, so it survives parcelling; nothing here sends
         * it to the server.
         */
        public void setNotificationEnabled(boolean notificationEnabled) {
            this.notificationEnabled = notificationEnabled;
        }

        /**
         * Exact, case-sensitive match; "Advanced" or a null type gives false.
         */
        public boolean isAdvanced() {
            return "advanced".equals(type);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Order must match the constructor arguments read by CREATOR: type, time limit, times,
         * checkbox flag, user entries, notification flag.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(type);
            dest.writeString(timeLimitMinutes);
            dest.writeParcelable(times, flags);
            dest.writeInt(notificationCheckboxAllowed ? 1 : 0);
            writeMapListStringToParcel(userEntries, dest);
            dest.writeInt(notificationEnabled ? 1 : 0);
        }

        @SuppressWarnings("unused")
        public static final Creator<PromoCodeFields> CREATOR = new Creator<PromoCodeFields>() {
            @Override
            public PromoCodeFields createFromParcel(Parcel source) {
                // Arguments evaluate left to right in the same order as writeToParcel.
                // readMapListStringFromParcel consumes exactly the count and entries that
                // writeMapListStringToParcel wrote.
                return new PromoCodeFields(source.readString(), source.readString(), source.readParcelable(PromoCodeTimes.class.getClassLoader()), source.readInt() == 1, readMapListStringFromParcel(source), source.readInt() == 1);
            }

            @Override
            public PromoCodeFields[] newArray(int size) {
                return new PromoCodeFields[size];
            }
        };
    }

    // Only an object is read into PromoCodeTimes; any other value, such as an array or a string,
    // gives null times. Handing the object back to the context does not loop, because this adapter
    // sits on the field, not on the PromoCodeTimes class.
    public static class PromoCodeTimesDeserializer implements JsonDeserializer<PromoCodeTimes> {

        @Override
        public PromoCodeTimes deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

            if (json.isJsonObject()) {
                return context.deserialize(json, PromoCodeTimes.class);
            } else {
                return null;
            }
        }
    }

    // dateTimes maps each date string to its sorted time strings, and timezone is kept as
    // received. A null map survives parcelling as null because of the -1 marker.
    public static class PromoCodeTimes implements Parcelable {

        @JsonAdapter(PromoTimesDeserializer.class)
        @SerializedName("datetimes")
        private final Map<String, List<String>> dateTimes;
        private final String timezone;

        public PromoCodeTimes(Map<String, List<String>> dateTimes, String timezone) {
            this.dateTimes = dateTimes;
            this.timezone = timezone;
        }

        public Map<String, List<String>> getDateTimes() {
            return dateTimes;
        }

        public String getTimezone() {
            return timezone;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            writeMapListStringToParcel(dateTimes, dest);
            dest.writeString(timezone);
        }

        @SuppressWarnings("unused")
        public static final Parcelable.Creator<PromoCodeTimes> CREATOR = new Parcelable.Creator<PromoCodeTimes>() {

            @Override
            public PromoCodeTimes createFromParcel(Parcel source) {
                return new PromoCodeTimes(readMapListStringFromParcel(source), source.readString());
            }

            @Override
            public PromoCodeTimes[] newArray(int size) {
                return new PromoCodeTimes[size];
            }
        };
    }

    // Turns an array like [{"date":D,"times":{"a":"10:00","b":"09:30"}}] into D mapped to [09:30,
    // 10:00]. The time keys are dropped and the values are sorted as strings, so 9:30 without a
    // leading zero would sort after 10:00. Elements that lack date or times, or whose times is not
    // an object, are skipped, and a repeated date replaces the earlier list. A value that is not
    // an array gives an immutable empty map.
    public static class PromoTimesDeserializer implements JsonDeserializer<Map<String, List<String>>> {

        @Override
        public Map<String, List<String>> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

            if (json.isJsonArray()) {
                JsonArray array = json.getAsJsonArray();
                Map<String, List<String>> dateTimes = new ArrayMap<>(array.size());

                for (JsonElement element : array) {
                    if (element.isJsonObject()) {
                        JsonObject object = element.getAsJsonObject();
                        if (object.has("date") && object.has("times") && object.get("times").isJsonObject()) {
                            JsonObject times = object.getAsJsonObject("times");
                            List<String> timeList = new ArrayList<>(times.size());
                            for (String key : times.keySet()) {
                                timeList.add(times.get(key).getAsString());
                            }
                            // Sorted here so every consumer sees the times in string order
                            // whatever order the keys had in the JSON.
                            Collections.sort(timeList);
                            dateTimes.put(object.get("date").getAsString(), timeList);
                        }
                    }
                }
                return dateTimes;
            }
            return Collections.emptyMap();
        }
    }

    // Example: {"D":["10:00","12:00"]} reads as D mapped to those two strings through Gson's map
    // and list handling. The time strings are not sorted here, unlike in PromoTimesDeserializer.
    public static class PromoUserEntriesDeserializer implements JsonDeserializer<Map<String, List<String>>> {

        /**
         * Lazily built and shared by all instances, holding the generic Map<String, List<String>>
         * type.
         */
        private static Type type;

        @Override
        public Map<String, List<String>> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if (json.isJsonObject()) {
                if (type == null) {
                    type = new TypeToken<Map<String, List<String>>>() {}.getType();
                }
                return context.deserialize(json, type);
            } else {
                // anything other than an object is treated as an empty map
                return Collections.emptyMap();
            }
        }
    }

    // One opt-in option read from the hyphenated opt-in-* JSON keys. The default arrives as a
    // string and becomes a boolean only in getDefault.
    public static class ExtraFields implements Parcelable {

        @SerializedName("opt-in-key")
        private final String _key;

        @SerializedName("opt-in-label")
        private final String _label;

        @SerializedName("opt-in-default")
        private final String _default;

        /**
         * Package-private; CREATOR uses it, and Gson sets the final fields reflectively instead.
         */
        ExtraFields(String key, String label, String def) {
            _key = key;
            _label = label;
            _default = def;
        }

        public String getKey() {
            return _key;
        }

        public String getLabel() {
            return _label;
        }

        /**
         * True only for the exact string on. off, ON, true or a missing value all give false.
         */
        public boolean getDefault() {
            return "on".equals(_default);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(_key);
            dest.writeString(_label);
            dest.writeString(_default);
        }

        @SuppressWarnings("unused")
        public static final Parcelable.Creator<ExtraFields> CREATOR = new Parcelable.Creator<ExtraFields>() {

            @Override
            public ExtraFields createFromParcel(Parcel source) {
                // Arguments evaluate left to right, matching the key, label, default order of
                // writeToParcel.
                return new ExtraFields(source.readString(), source.readString(), source.readString());
            }

            @Override
            public ExtraFields[] newArray(int size) {
                return new ExtraFields[size];
            }
        };
    }
}
