/*
 * Models the station app's remote configuration and fetches it over the network. AppConfigRequest
 * sends a Volley GET and parses the body with a Gson instance that maps dash-case JSON keys onto
 * the raw string fields. Custom deserializers and a type adapter factory reshape irregular parts
 * of the JSON, such as arrays that hold one social link, a list of opt-in boxes, podcast feeds and
 * menus. The public getters turn the raw values into app-ready ones: "on" flags become booleans,
 * and colors and numbers are parsed lazily and memoized in transient fields. Missing sections fall
 * back to empty lists or null. On no-connection or timeout errors, the request re-parses the last
 * cached response and hands it back inside the error.
 */
package com.quavaren.hubbard.data;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.quavaren.hubbard.volley.HubbardRetryPolicy;
import com.quavaren.volley.VolleyErrorWithCachedResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

@SuppressWarnings({ "JavadocReference", "unused" })
public class AppConfig {

    public String getStationName() {
        return hllStationName;
    }

    public String getStream() {
        return hllAudioStreamSource;
    }

    public String getAacStream() { return hllAudioStreamSourceAac; }

    public String getSplashImage() {
        return hllMobileSplashImage;
    }

    // Compares case-sensitively, so only the exact value "dark" selects the dark theme; null or
    // any other value gives false.
    public boolean isDarkTheme() {
        return SETTING_DARK.equals(hllColorScheme);
    }

    public int getHeaderBackgroundColor() {
        // 0 means the color has not been resolved yet
        if (_headerBackgroundColor == 0) {
            // Unlike the link and highlight colors, this value goes to Color.parseColor without
            // fixColorString. A three-digit form such as "#abc" throws and falls back to the
            // default. A color that parses to 0 (for example "#00000000") looks the same as the
            // unresolved marker, so it is parsed again on every call, with the same result.
            if (!TextUtils.isEmpty(hllCustomHeaderBackgroundColor)) {
                try {
                    _headerBackgroundColor = Color.parseColor(hllCustomHeaderBackgroundColor);
                }
                catch (IllegalArgumentException e) {
                    Log.w(TAG, "Invalid header background color: " + hllCustomHeaderBackgroundColor);
                    // DEFAULT_BACKGROUND_COLOR is -1, which as an ARGB int is 0xFFFFFFFF, opaque
                    // white.
                    _headerBackgroundColor = DEFAULT_BACKGROUND_COLOR;
                }
            }
            else {
                _headerBackgroundColor = DEFAULT_BACKGROUND_COLOR;
            }
        }
        return _headerBackgroundColor;
    }

    public String getHeaderBackgroundImage() {
        // The literal string "false" means no image, so callers get null in that case and the raw
        // value otherwise.
        return SETTING_FALSE.equals(hllCustomHeaderBackgroundImage) ? null : hllCustomHeaderBackgroundImage;
    }

    public String getHeaderLogo() {
        return hllCustomHeaderLogo;
    }

    public int getLinkColor() {
        if (_linkColor == 0) {
            if (!TextUtils.isEmpty(hllLinkColor)) {
                try {
                    // The short form is expanded first, so "#f0a" becomes "#ff00aa" and parses.
                    // Names and full-length hex strings pass through unchanged.
                    _linkColor = Color.parseColor(fixColorString(hllLinkColor));
                }
                catch (IllegalArgumentException e) {
                    Log.w(TAG, "Invalid link color: " + hllLinkColor);
                    _linkColor = DEFAULT_LINK_COLOR;
                }
            }
            else {
                _linkColor = DEFAULT_LINK_COLOR;
            }
        }
        return _linkColor;
    }

    public int getHighlightColor() {
        if (_highlightColor == 0) {
            if (!TextUtils.isEmpty(hllHighlightColor)) {
                try {
                    // Resolved the same way as the link color, through fixColorString and then
                    // parseColor. On an empty or invalid value it falls back to yellow instead of
                    // -1.
                    _highlightColor = Color.parseColor(fixColorString(hllHighlightColor));
                }
                catch (IllegalArgumentException e) {
                    Log.w(TAG, "Invalid highlight color: " + hllHighlightColor);
                    _highlightColor = DEFAULT_HIGHLIGHT_COLOR;
                }
            }
            else {
                _highlightColor = DEFAULT_HIGHLIGHT_COLOR;
            }
        }
        return _highlightColor;
    }

    public boolean isAutoStartEnabled() {
        // Every boolean setting in this class uses the same exact match against "on", so null,
        // "off" and "ON" all read as disabled.
        return SETTING_ON.equals(hllAudioAutoPlay);
    }

    public boolean isGoogleAnalyticsEnabled() {
        return SETTING_ON.equals(hllGoogleAnalyticsEnabled);
    }

    public String getGoogleAnalyticsId() {
        String mobileAppId = hllGoogleAnalyticsMobileApp;
        // The mobile-app tracking id wins when it is non-empty. Otherwise the general id is
        // returned, and that may itself be null.
        return TextUtils.isEmpty(mobileAppId) ? hllGoogleAnalytics : mobileAppId;
    }

    public boolean isPrerollVideoEnabled() {
        return SETTING_ON.equals(hllDfpMobileVideoEnabled);
    }

    public String getPrerollVideoUrl() {
        return hllDfpMobileVideoVastTag;
    }

    public boolean isDfpEnabled() {
        return SETTING_ON.equals(hllDfpMobileAppEnabled);
    }

    public String getDfpAdUnit() {
        if (_dfpAdUnit == null) {
            // Built once and cached. For example, hllDfp "1234" and code "app" give "/1234/app". A
            // null field is concatenated as the text "null", and that string is cached too.
            _dfpAdUnit = "/" + hllDfp + "/" + hllDfpMobileAppAdUnitCode;
        }
        return _dfpAdUnit;
    }

    public boolean isAlarmEnabled() {
        return SETTING_ON.equals(hllMobileAppAlarm);
    }

    public int getCueDelayTime() {
        // -1 marks the value as not yet computed. "30" gives 30, while "abc", null or "" give
        // DEFAULT_CUE_DELAY, 12. A server value of "-1" parses to the marker itself, so it is
        // parsed again on each call.
        if (_cueDelay == -1) {
            if (hllCueDelayTime != null && hllCueDelayTime.length() > 0) {
                try {
                    _cueDelay= Integer.parseInt(hllCueDelayTime);
                }
                catch (NumberFormatException e) {
                    _cueDelay = DEFAULT_CUE_DELAY;
                }
            }
            else {
                _cueDelay= DEFAULT_CUE_DELAY;
            }
        }
        return _cueDelay;
    }

    public boolean isRewardsEnabled() {
        return SETTING_ON.equals(hllRewardsEnabled);
    }

    public String getCustomRegistrationPopupText() {
        return hllCustomRegistrationPopupText;
    }

    public boolean isSweepstakesEnabled() {
        return SETTING_ON.equals(hllSweepstakesEnabled);
    }

    public boolean isContestsEnabled() {
        return SETTING_ON.equals(hllContestsEnabled);
    }

    public String getMoreHelpLink() {
        return hllMobileHelpUrl;
    }

    public List<Link> getHelpLinks() {
        // menus is null when the key is absent or, through MenusTypeAdapterFactory, when its value
        // is not an object; that case gives an empty list. A menu object without a links key still
        // returns null.
        if (menus != null) {
            Menu menu = menus.getHelpLinks();
            if (menu != null) {
                return menu.getLinks();
            }
        }
        return Collections.emptyList();
    }

    public String getHelpLinkTitle() {
        // Same null checks as getHelpLinks. Null is returned when either the menus or the help
        // menu is missing.
        if (menus != null) {
            Menu menu = menus.getHelpLinks();
            if (menu != null) {
                return menu.getTitle();
            }
        }
        return null;
    }

    public List<Link> getStationLinks() {
        if (menus != null) {
            Menu menu = menus.getStationLinks();
            if (menu != null) {
                return menu.getLinks();
            }
        }
        return Collections.emptyList();
    }

    public String getStationLinkTitle() {
        if (menus != null) {
            Menu menu = menus.getStationLinks();
            if (menu != null) {
                return menu.getTitle();
            }
        }
        return null;
    }

    public List<OptInBox> getOptInBoxes() {
        // OptInBoxesDeserializer never returns null, so a null holder here means the key was
        // absent or JSON null. The list returned holds the stored OptInBox objects, so selection
        // set on them stays in this config.
        return hllOptInBoxes == null ? Collections.<OptInBox>emptyList() : hllOptInBoxes.getOptInBoxes();
    }

    public List<NotificationCategory> getNotificationCategories() {
        // Returns the stored list itself, not a copy.
        return hllNotificationCategories == null ? Collections.<NotificationCategory>emptyList() : hllNotificationCategories;
    }

    public boolean hasPushNotificationCategories() {
        // True only when the push category list exists and has at least one entry.
        return hllPushNotificationCategories != null && hllPushNotificationCategories.size() > 0;
    }

    public String getFacebookLink() {
        // A SocialLink built by SocialLinkDeserializer always holds a link, which is the first
        // entry of the JSON array. The URL inside it may still be null.
        return facebookUrl != null ? facebookUrl.getLink().getUrl() : null;
    }

    public String getTwitterLink() {
        return twitterUrl != null ? twitterUrl.getLink().getUrl() : null;
    }

    public String getInstagramLink() {
        return instagramUrl != null ? instagramUrl.getLink().getUrl() : null;
    }

    public String getYouTubeLink() {
        return youtubeUrl != null ? youtubeUrl.getLink().getUrl() : null;
    }

    public String getPinterestLink() {
        return pinterestUrl != null ? pinterestUrl.getLink().getUrl() : null;
    }

    public String getVineLink() {
        return vineUrl != null ? vineUrl.getLink().getUrl() : null;
    }

    public String getBlogLink() {
        return blogUrl != null ? blogUrl.getLink().getUrl() : null;
    }

    // Null when the key is absent. When the key is present, PodcastInfoListDeserializer returns a
    // list, which may be empty.
    public List<PodcastInfo> getPodcasts() { return hllRssFeeds; }

    public boolean isPromosEnabled() {
        return SETTING_ON.equals(hllPromosEnabled);
    }

    public List<Promo> getPromos() {
        // The JSON holds an array of arrays. Only the first inner array is used, and null is
        // returned when the outer list is missing or empty.
        return (hllPromos != null && hllPromos.size() > 0) ? hllPromos.get(0) : null;
    }

    public boolean isSmartspeakerEnabled() {
        return SETTING_ON.equals(hllSmartspeakerEnabled);
    }

    public String getAlexaDeepLinkUrl() {
        return hllAlexaDeepLinkUrl;
    }

    public String getAlexaHelpPageUrl() {
        return hllAlexaHelpPageUrl;
    }

    public boolean isMicDropEnabled() {
        return SETTING_ON.equals(hllMicDropEnabled);
    }

    public String getMicDropTitle() {
        return hllMicDropTitle;
    }

    public String getMicDropDescription() {
        return hllMicDropDescription;
    }

    public String getMicDropEmail() {
        return hllMicDropEmail;
    }

    // Under FieldNamingPolicy.LOWER_CASE_WITH_DASHES, each field is read from its dash-case key;
    // for example, hllStationName comes from "hll-station-name". Most settings arrive as strings
    // and are interpreted by the getters above.
    private String hllStationName;
    private String hllAudioStreamSource;
    private String hllAudioStreamSourceAac;
    private String hllMobileSplashImage;
    private String hllColorScheme;
    private String hllCustomHeaderBackgroundColor;
    private String hllCustomHeaderBackgroundImage;
    private String hllCustomHeaderLogo;
    private String hllAudioAutoPlay;
    private String hllGoogleAnalytics;
    private String hllGoogleAnalyticsMobileApp;
    private String hllGoogleAnalyticsEnabled;
    private String hllDfp;
    private String hllDfpMobileAppAdUnitCode;
    private String hllDfpMobileAppEnabled;
    private String hllDfpMobileVideoEnabled;
    private String hllDfpMobileVideoVastTag;
    private String hllMobileAppAlarm;
    private String hllCueDelayTime;
    private String hllMobileHelpUrl;
    private String hllPromosEnabled;
    private List<List<Promo>> hllPromos;
    private String hllLinkColor;
    private String hllHighlightColor;
    private List<PodcastInfo> hllRssFeeds;
    private Menus menus;
    private OptInBoxes hllOptInBoxes;
    private List<NotificationCategory> hllNotificationCategories;
    // Explicit names override the naming policy for these keys. Each key holds an array that
    // SocialLinkDeserializer reduces to its first link.
    @SerializedName("hll-sm:facebook-urls")
    private SocialLink facebookUrl;
    @SerializedName("hll-sm:twitter-urls")
    private SocialLink twitterUrl;
    @SerializedName("hll-sm:instagram-urls")
    private SocialLink instagramUrl;
    @SerializedName("hll-sm:youtube-urls")
    private SocialLink youtubeUrl;
    @SerializedName("hll-sm:pinterest-urls")
    private SocialLink pinterestUrl;
    @SerializedName("hll-sm:vine-urls")
    private SocialLink vineUrl;
    @SerializedName("hll-sm:blog-urls")
    private SocialLink blogUrl;
    private String hllContestsEnabled;
    private String hllSweepstakesEnabled;
    private String hllCustomRegistrationPopupText;
    private String hllRewardsEnabled;
    private String hllSmartspeakerEnabled;
    private String hllAlexaDeepLinkUrl;
    private String hllAlexaHelpPageUrl;
    private String hllMicDropEnabled;
    private String hllMicDropTitle;
    private String hllMicDropDescription;
    private String hllMicDropEmail;
    private List<NotificationCategory> hllPushNotificationCategories;

    // Gson skips transient fields and builds AppConfig through its no-argument constructor, so
    // these memo fields start at their initializers. 0 or -1 means not yet computed, and null
    // means the ad unit has not been built.
    private transient int _headerBackgroundColor = 0;
    private transient int _linkColor = 0;
    private transient int _highlightColor = 0;
    private transient int _cueDelay = -1;
    private transient String _dfpAdUnit;

    // Only strings of length 4 are rewritten: the first character becomes '#' and each of the next
    // three is doubled, so "#f0a" becomes "#ff00aa". Strings of any other length, and null, come
    // back unchanged.
    private static String fixColorString(String colorString) {
        if (colorString != null && colorString.length() == 4) {
            char[] chars = colorString.toCharArray();
            colorString = "#" + chars[1] + chars[1] + chars[2] + chars[2] + chars[3] + chars[3];
        }
        return colorString;
    }

    // The reflective delegate fills these fields from "mobile-app-station-links" and
    // "mobile-app-help-links", but only when MenusTypeAdapterFactory sees a JSON object.
    private static class Menus {
        private Menu mobileAppStationLinks;
        private Menu mobileAppHelpLinks;

        public Menu getStationLinks() {
            return mobileAppStationLinks;
        }

        public Menu getHelpLinks() {
            return mobileAppHelpLinks;
        }
    }

    private static class Menu {
        private String title;
        private List<Link> links;

        public String getTitle() {
            return title;
        }

        public List<Link> getLinks() {
            return links;
        }
    }

    // _isSelected is transient, so it never comes from JSON; it starts false and holds the user's
    // current choice.
    public static class OptInBox {
        private String optInKey;
        private String optInLabel;
        private String optInDefault;
        private transient boolean _isSelected;

        public String getOptInKey() {
            return optInKey;
        }

        public String getOptInLabel() {
            return optInLabel;
        }

        public boolean getOptInDefault() {
            return SETTING_ON.equals(optInDefault);
        }

        public boolean isSelected() {
            return _isSelected;
        }

        public void setIsSelected(boolean selected) {
            _isSelected = selected;
        }
    }

    public static class NotificationCategory {
        private String key;
        private String label;
        private String description;
        /**
         * "default" is a Java keyword, so the JSON key is mapped onto a differently named field.
         */
        @SerializedName("default")
        private String defaultSetting;

        public String getKey() {
            return key;
        }

        public String getLabel() {
            return label;
        }

        public String getDescription() {
            return description;
        }

        public boolean getDefault() {
            return SETTING_ON.equals(defaultSetting);
        }
    }

    // A dedicated holder type lets OptInBoxesDeserializer register for it without affecting other
    // lists.
    public static class OptInBoxes {
        private List<OptInBox> _optInBoxes;

        public OptInBoxes(List<OptInBox> optInBoxes) {
            _optInBoxes = optInBoxes;
        }

        public List<OptInBox> getOptInBoxes() {
            return _optInBoxes;
        }
    }

    public static class SocialLink {
        private Link link;

        public SocialLink(Link link) {
            this.link = link;
        }

        public Link getLink() {
            return link;
        }
    }

    public static class Link {
        private String title;
        private String url;

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class Promo implements Parcelable {
        private int id;
        private String type;
        private String title;
        private String photo;
        private String video;
        private String url;
        @SerializedName("video_audio_enabled")
        private boolean videoAudioEnabled;

        public int getId() {
            return id;
        }

        public String getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        public String getPhoto() {
            return photo;
        }

        public String getVideo() {
            return video;
        }

        public String getUrl() {
            return url;
        }

        public boolean isVideoAudioEnabled() {
            return videoAudioEnabled;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them, so the two methods must
         * change together. The boolean travels as an int, where 1 means true.
         */
        public static Parcelable.Creator<Promo> CREATOR = new Parcelable.Creator<Promo>() {

            @Override
            public Promo createFromParcel(Parcel source) {
                Promo promo = new Promo();
                promo.id = source.readInt();
                promo.type = source.readString();
                promo.title = source.readString();
                promo.photo = source.readString();
                promo.video = source.readString();
                promo.url = source.readString();
                promo.videoAudioEnabled = source.readInt() == 1;
                return promo;
            }

            @Override
            public Promo[] newArray(int size) {
                return new Promo[size];
            }

        };

        private final static String TYPE_VIDEO = "video";
        /**
         * The photo type is matched by the value "image". A promo whose type is neither "video"
         * nor "image" is neither a video nor a photo.
         */
        private final static String TYPE_PHOTO = "image";


        public boolean isVideo() {
            return TYPE_VIDEO.equals(type);
        }

        public boolean isPhoto() {
            return TYPE_PHOTO.equals(type);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order of writes here is the contract that CREATOR.createFromParcel reads back.
            dest.writeInt(id);
            dest.writeString(type);
            dest.writeString(title);
            dest.writeString(photo);
            dest.writeString(video);
            dest.writeString(url);
            dest.writeInt(videoAudioEnabled ? 1 : 0);
        }

        @Override
        public int describeContents() {
            return 0;
        }

    }


    private static final int DEFAULT_BACKGROUND_COLOR = -1;
    private static final int DEFAULT_LINK_COLOR = -1;
    private static final int DEFAULT_HIGHLIGHT_COLOR = Color.YELLOW;
    private static final String SETTING_DARK = "dark";
    private static final String SETTING_FALSE = "false";
    private static final String SETTING_ON = "on";
    private static final int DEFAULT_CUE_DELAY = 12;
    
    private static final Pattern SHORT_COLOR_PATTERN = Pattern.compile("^#([0-9a-fA-F])([0-9a-fA-F])([0-9a-fA-F])$");
    
    private final static String TAG = AppConfig.class.getSimpleName();

    // The response body is an envelope of the form {"success": ..., "data": {...}}. These
    // single-word names are the same under the dash-case policy.
    private static class ResponseWrapper {
        public boolean success;
        public AppConfig data;
    }

    public static class AppConfigRequest extends Request<AppConfig> {

        /**
         * Each request builds its own Gson. The SocialLink and OptInBoxes adapters apply by class,
         * the podcast adapter applies only to the exact List<PodcastInfo> type, and the factory
         * handles Menus.
         */
        public AppConfigRequest(String url, Response.Listener<AppConfig> listener, Response.ErrorListener errorListener) {
            super(Method.GET, url, errorListener);
            setRetryPolicy(new HubbardRetryPolicy());

            _listener = listener;
            _gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_DASHES)
                .registerTypeAdapter(SocialLink.class, new SocialLinkDeserializer())
                .registerTypeAdapter(OptInBoxes.class, new OptInBoxesDeserializer())
                .registerTypeAdapter(new TypeToken<List<PodcastInfo>>() { }.getType(), new PodcastInfoListDeserializer())
                .registerTypeAdapterFactory(new MenusTypeAdapterFactory())
                .create();
        }

        @Override
        public String getBodyContentType() {
            return PROTOCOL_CONTENT_TYPE;
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            // A GET with no body. The JSON content type is declared but nothing is sent.
            return null;
        }

        @Override
        public Request<?> setRequestQueue(RequestQueue requestQueue) {
            // Volley's RequestQueue passes itself in when the request is added. The reference is
            // kept so parseNetworkError can read the queue's cache.
            _requestQueue = requestQueue;
            return super.setRequestQueue(requestQueue);
        }

        @Override
        protected VolleyError parseNetworkError(VolleyError volleyError) {
            // Only connection and timeout failures use the cache fallback. Server errors, and any
            // error before a queue is set, are returned as they are.
            if ((volleyError instanceof NoConnectionError || volleyError instanceof TimeoutError) && _requestQueue != null) {
                Cache.Entry entry = _requestQueue.getCache().get(getUrl());
                if (entry != null && entry.data != null) {
                    // The cached bytes run through the same parsing as a live response. An error
                    // result has a null result, and then the original error is kept.
                    Response<AppConfig> parsed = parseNetworkResponse(new NetworkResponse(entry.data, entry.responseHeaders));
                    if (parsed.result != null) {
                        // The error listener receives this subclass carrying the cached AppConfig,
                        // and must check for it to use the offline config.
                        return new VolleyErrorWithCachedResponse(volleyError, parsed.result);
                    }
                }
            }
            return volleyError;
        }

        @Override
        protected Response<AppConfig> parseNetworkResponse(NetworkResponse response) {
            try {
                // The charset comes from the Content-Type header, with UTF-8 used when the header
                // names none.
                String jsonString =
                    new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                ResponseWrapper wrapper = _gson.fromJson(jsonString, ResponseWrapper.class);
                // An empty body gives no wrapper at all.
                if (wrapper == null) {
                    return Response.error(new ParseError(response));
                }
                if (wrapper.success) {
                    // Cache headers are attached so Volley stores the response. That stored entry
                    // is what parseNetworkError reads back when offline.
                    return Response.success(wrapper.data, HttpHeaderParser.parseCacheHeaders(response));
                } else {
                    // When success is false, data is ignored and a generic error is reported.
                    return Response.error(new VolleyError("Error from server."));
                }
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            }
            catch (JsonSyntaxException e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(AppConfig appConfig) {
            _listener.onResponse(appConfig);
        }
        
        private final Response.Listener<AppConfig> _listener;
        private final Gson _gson;
        private RequestQueue _requestQueue;
        
        private static final String PROTOCOL_CHARSET = "utf-8";
        private static final String PROTOCOL_CONTENT_TYPE =
            String.format("application/json; charset=%s", PROTOCOL_CHARSET);

    }

    // Expects a JSON array and keeps only its first element. A non-array value, an empty array or
    // a null first element gives null, so the field stays null.
    public static class SocialLinkDeserializer implements JsonDeserializer<SocialLink> {
        @Override
        public SocialLink deserialize(JsonElement jsonElement, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            Link link = null;
            if (jsonElement.isJsonArray()) {
                JsonArray arr = jsonElement.getAsJsonArray();
                if (arr.size() > 0) {
                    link = context.deserialize(arr.get(0), Link.class);
                }
            }
            return link != null ? new SocialLink(link) : null;
        }
    }   

    public static class OptInBoxesDeserializer implements JsonDeserializer<OptInBoxes> {
        @Override
        public OptInBoxes deserialize(JsonElement jsonElement, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Each element becomes an OptInBox through the context, so the naming policy applies.
            // A non-array value or an empty array yields an empty holder instead of null.
            if (jsonElement.isJsonArray()) {
                JsonArray arr = jsonElement.getAsJsonArray();
                if (arr.size() > 0) {
                    List<OptInBox> optInBoxes = new ArrayList<OptInBox>(arr.size());
                    for (JsonElement boxElement : arr) {
                        OptInBox optInBox = context.deserialize(boxElement, OptInBox.class);
                        optInBoxes.add(optInBox);
                    }
                    return new OptInBoxes(optInBoxes);
                }
            }
            return new OptInBoxes(Collections.<OptInBox>emptyList());
        }
    }

    public static class PodcastInfoListDeserializer implements JsonDeserializer<List<PodcastInfo>> {
        @Override
        public List<PodcastInfo> deserialize(JsonElement jsonElement, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Converts each array element to PodcastInfo. A non-array value is logged and an empty
            // array is not; both return an empty list.
            if (jsonElement.isJsonArray()) {
                JsonArray arr = jsonElement.getAsJsonArray();
                if (arr.size() > 0) {
                    List<PodcastInfo> podcasts = new ArrayList<PodcastInfo>(arr.size());
                    for (JsonElement boxElement : arr) {
                        PodcastInfo podcastInfo = context.deserialize(boxElement, PodcastInfo.class);
                        podcasts.add(podcastInfo);
                    }
                    return podcasts;
                }
            }
            else {
                Log.w(TAG, "*** PodcastInfoList that's not an array!");
            }
            return Collections.emptyList();
        }
    }

    public static class MenusTypeAdapterFactory implements TypeAdapterFactory {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            Class<T> rawType = (Class<T>) type.getRawType();
            // Returning null tells Gson this factory does not handle the type, so Gson tries other
            // factories.
            if (!rawType.equals(Menus.class)) {
                return null;
            }

            // getDelegateAdapter skips this factory, which gives the reflective Menus adapter
            // without recursing back here.
            final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    delegate.write(out, value);
                }

                @SuppressWarnings("resource")
                @Override
                public T read(JsonReader in) throws IOException {
                    JsonToken token = in.peek();
                    if (JsonToken.BEGIN_OBJECT.equals(token)) {
                        return delegate.read(in);
                    }
                    // Any non-object value, such as an array, string or false, is consumed so the
                    // reader stays aligned on the next key. The field then becomes null.
                    in.skipValue();
                    return null;
                }
            };
        }
    }
}
