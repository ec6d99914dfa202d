/*
 * Models an in-app notification read as JSON. Derived values (icon drawable, formatted expiry,
 * parsed date) are cached in transient fields. Seen, clicked and viewed are stored as timestamp
 * strings: any non-empty string means the flag is set, and each setter writes the current time.
 * Equality and hashing use only the id, and ordering puts newer dates first. Nested requests fetch
 * the list by GET and post ids to mark, reading back a success flag, and forAudioPushNotification
 * builds an instance locally for a push message with audio.
 */
package com.quavaren.hubbard.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.collection.SimpleArrayMap;

import com.android.volley.Response;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.quavaren.hubbard.R;
import com.quavaren.hubbard.volley.HubbardRequest;
import com.quavaren.hubbard.volley.ResponseWrapper;
import com.quavaren.volley.JsonObjectRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unused"})
public class Notification implements Comparable<Notification>, Parcelable {
    private static final String JSON_NOTIFICATION_IDS = "notification_ids";
    private static final String TYPE_REWARD = "reward";
    private static final String INCLUDE_TYPE_AUDIO = "audio";
    private static final String RICH_MEDIA_TYPE_IMAGE = "image";

    // Both parses server dates and writes the seen, clicked and viewed stamps, so stamps made here
    // parse back with the same pattern.
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
    private static final SimpleDateFormat EXPIRES_DATE_FORMAT = new SimpleDateFormat("MMMM d, yyyy", Locale.getDefault());

    // Used when the icon name is null or no drawable resource matches it.
    private static final @DrawableRes int DEFAULT_ICON_DRAWABLE = R.drawable.dashicons_admin_post;

    private int id;
    @SerializedName("type_id")
    private int rewardId;
    private String type;
    private String icon;
    private String url;
    private String text;
    private String date;
    private String seen;
    private String clicked;
    private String viewed;
    private String expire;
    private boolean showExpire;
    @SerializedName("include_type")
    private String includeType;
    @SerializedName("include_type_url")
    private String includeUrl;
    @SerializedName("rich_media_type")
    private String richMediaType;
    @SerializedName("rich_media_type_url")
    private String richMediaUrl;
    @SerializedName("video_url")
    private String videoUrl;

    // Zero means not yet resolved, because getIdentifier uses 0 for a missing resource.
    private transient @DrawableRes int _iconDrawable = 0;
    private transient String _expireAsString;
    private transient Date _dateAsDate;

    // Shared by all instances. Maps an icon name to its drawable id, misses included as the
    // default, so resources are searched once per name.
    private static SimpleArrayMap<String, Integer> dashiconDrawableMap = new SimpleArrayMap<>(10);

    public int getId() {
        return id;
    }

    public int getRewardId() {
        return rewardId;
    }

    public String getType() {
        return type;
    }

    public @DrawableRes int getIconDrawable(Context context) {
        // Resolution order: a null icon gives the default, then the shared map is checked, then
        // resources are searched by name.
        if (_iconDrawable == 0) {
            if (icon == null) {
                this._iconDrawable = DEFAULT_ICON_DRAWABLE;
            } else {
                final Integer iconAsInt = dashiconDrawableMap.get(icon);
                if (iconAsInt != null) {
                    this._iconDrawable = iconAsInt;
                } else {
                    // Dashes become underscores to fit resource names; for example
                    // "dashicons-admin-post" looks up the drawable "dashicons_admin_post" in this
                    // app's package.
                    int iconDrawable = context.getResources().getIdentifier(icon.replace('-', '_'), "drawable", context.getPackageName());
                    if (iconDrawable == 0) {
                        iconDrawable = DEFAULT_ICON_DRAWABLE;
                    }
                    // A miss is stored as the default too, so an unknown name is not searched
                    // again.
                    dashiconDrawableMap.put(icon, iconDrawable);
                    this._iconDrawable = iconDrawable;
                }
            }
        }
        return _iconDrawable;
    }

    public String getUrl() {
        return url;
    }

    public String getText() {
        return text;
    }

    public boolean isReward() {
        // Exact, case-sensitive match. A null type is not a reward.
        return TYPE_REWARD.equals(type);
    }

    public boolean isAudioIncluded() {
        // Only an include type of exactly "audio" counts. getAudioUrl returns includeUrl whatever
        // that type is.
        return INCLUDE_TYPE_AUDIO.equals(includeType);
    }

    public String getAudioUrl() {
        return includeUrl;
    }

    public boolean isImageIncluded() {
        return RICH_MEDIA_TYPE_IMAGE.equals(richMediaType);
    }

    public String getImageUrl() {
        return richMediaUrl;
    }

    public boolean isVideoIncluded() {
        // Any non-empty video URL counts. Null or empty means no video.
        return !TextUtils.isEmpty(videoUrl);
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public boolean isSeen() {
        // Any non-empty timestamp marks the flag as set; its content is not checked.
        return !TextUtils.isEmpty(seen);
    }

    public void setSeen() {
        // Stamps the current time in DATE_FORMAT, which makes isSeen() return true from then on.
        // The change is local to this object.
        this.seen = DATE_FORMAT.format(new Date());
    }

    public boolean isClicked() {
        return !TextUtils.isEmpty(clicked);
    }

    public void setClicked() {
        this.clicked = DATE_FORMAT.format(new Date());
    }

    public boolean isViewed() {
        return !TextUtils.isEmpty(viewed);
    }

    public void setViewed() {
        this.viewed = DATE_FORMAT.format(new Date());
    }

    public boolean showExpire() {
        return showExpire;
    }

    // Formats as full month name, day, year, and caches the result. On a missing value or a parse
    // failure it returns "" and clears showExpire. showExpire() reflects that failure only after
    // this has run, so call this first.
    public String getExpire() {
        if (_expireAsString == null) {
            try {
                Date expireDate = DATE_FORMAT.parse(expire);
                _expireAsString = EXPIRES_DATE_FORMAT.format(expireDate);
            } catch (ParseException | NullPointerException e) {
                // Missing or unparseable expire date: return no value and hide the expiry
                _expireAsString = "";
                showExpire = false;
            }
        }
        return _expireAsString;
    }

    // A missing or unparseable date falls back to the time of the first call, then stays cached.
    public Date getDate() {
        if (_dateAsDate == null) {
            try {
                _dateAsDate = DATE_FORMAT.parse(date);
            } catch (ParseException | NullPointerException e) {
                _dateAsDate = new Date();
            }
        }
        return _dateAsDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because the classes must match exactly, a subclass instance is never equal to a
        // Notification.
        if (o == null || getClass() != o.getClass()) return false;

        Notification that = (Notification) o;
        // Only the id decides equality, so instances with equal ids but different text are equal.
        // Every forAudioPushNotification result has id 0, so all of them are equal to each other.
        return id == that.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    // Newest first: the other's date is compared to this one, so a later date sorts earlier. Equal
    // ids give 0 before any date is parsed, and distinct ids with the same date also give 0.
    @Override
    public int compareTo(@NonNull Notification other) {
        return this.equals(other) ? 0 : other.getDate().compareTo(this.getDate());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match createFromParcel field by field. Transient caches are not written
        // and are rebuilt after reading.
        dest.writeInt(id);
        dest.writeInt(rewardId);
        dest.writeString(type);
        dest.writeString(icon);
        dest.writeString(url);
        dest.writeString(text);
        dest.writeString(date);
        dest.writeString(seen);
        dest.writeString(clicked);
        dest.writeString(viewed);
        dest.writeString(expire);
        // Written as it stands now, so if getExpire already cleared it after a failed parse, the
        // cleared value travels along.
        dest.writeInt(showExpire ? 1 : 0);
        dest.writeString(includeType);
        dest.writeString(includeUrl);
        dest.writeString(richMediaType);
        dest.writeString(richMediaUrl);
        dest.writeString(videoUrl);
    }

    public static final Creator<Notification> CREATOR = new Creator<Notification>() {
        @Override
        public Notification createFromParcel(Parcel source) {
            Notification notification = new Notification();
            notification.id = source.readInt();
            notification.rewardId = source.readInt();
            notification.type = source.readString();
            notification.icon = source.readString();
            notification.url = source.readString();
            notification.text = source.readString();
            notification.date = source.readString();
            notification.seen = source.readString();
            notification.clicked = source.readString();
            notification.viewed = source.readString();
            notification.expire = source.readString();
            notification.showExpire = source.readInt() == 1;
            notification.includeType = source.readString();
            notification.includeUrl = source.readString();
            notification.richMediaType = source.readString();
            notification.richMediaUrl = source.readString();
            notification.videoUrl = source.readString();
            return notification;
        }

        @Override
        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };


    // Serializes the ids in list order, for example [4, 9] gives {"notification_ids":[4,9]}.
    // Returns null if the JSON library throws.
    private static String createJsonForMarkRequest(List<Integer> notificationIds) {
        try {
            JSONObject json = new JSONObject().put(JSON_NOTIFICATION_IDS, new JSONArray(notificationIds));
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    public static class NotificationListRequest extends HubbardRequest<List<Notification>> {
        public NotificationListRequest(String url, Response.Listener<List<Notification>> listener, Response.ErrorListener errorListener) {
            super(new TypeToken<ResponseWrapper<List<Notification>>>(){}, Method.GET, url, listener, errorListener);
            setShouldCache(false);
        }
    }

    // Posts the list of ids to mark and reports the reply's success field to the listener.
    public static class NotificationMarkRequest extends JsonObjectRequest<Boolean> {
        private static final String JSON_SUCCESS = "success";

        public NotificationMarkRequest(String url, List<Integer> notificationIds, Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
            super(Method.POST, url, createJsonForMarkRequest(notificationIds), listener, errorListener);
            setShouldCache(false);
        }

        @Override
        protected Boolean createFromJsonObject(JSONObject jsonObject) throws JSONException {
            return jsonObject.getBoolean(JSON_SUCCESS);
        }
    }

    // Builds a local instance with no server date, type or icon. getDate() falls back to the time
    // of its first call, isReward() is false, and the default icon drawable is used.
    public static Notification forAudioPushNotification(int rewardId, String url, String message, String audioUrl) {
        Notification notification = new Notification();
        notification.id = 0;
        notification.rewardId = rewardId;
        notification.url = url;
        notification.text = message;
        notification.includeType = INCLUDE_TYPE_AUDIO;
        notification.includeUrl = audioUrl;

        return notification;
    }
}
