/*
 * Wraps one user account as loaded from serialized data: the user record arrives as a list of
 * which only the first element is used, alongside lists of liked tracks, liked artists and
 * rewards. Most getters call ensureUserInfo, which picks that first record or an empty one, and
 * then read its fields. Derived views (join date, MM/dd/yyyy birth date, the three key-to-boolean
 * selection maps, the liked id lists and the next reward) are built on first call and cached in
 * transient fields, which Gson skips. After that, the cached values are what callers read and
 * change, not the backing lists. The nested request logs out and reports the server's success
 * flag.
 */
package com.quavaren.hubbard.data;

import android.text.TextUtils;

import androidx.collection.SimpleArrayMap;

import com.android.volley.Response;
import com.google.gson.annotations.SerializedName;
import com.quavaren.volley.JsonObjectRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User database object
 */
public class User {
    /**
     * Parses yyyy-MM-ddTHH:mm:ss followed by a numeric zone offset such as +0000, since Z in
     * SimpleDateFormat stands for an RFC 822 offset; only getJoinedDate uses it.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
    /**
     * Used with String.matches, which needs the whole input to match, so it checks only the
     * two-two-four digit shape with slashes, not whether month or day are in range.
     */
    public static final String DATE_OF_BIRTH_MATCH_STRING = "\\d{2}/\\d{2}/\\d{4}";  // MM/dd/yyyy
    /**
     * Anchored at the start only, so find() also accepts a value with a time part after the date;
     * groups 1, 2 and 3 capture year, month and day.
     */
    private static  final Pattern DATE_OF_BIRTH_PATTERN = Pattern.compile("^(\\d{4})-(\\d{2})-(\\d{2})");  // yyyy-MM-dd
    public static final String GENDER_FEMALE = "female";
    public static final String GENDER_MALE = "male";
    public static final String GENDER_NO_ANSWER = "other";

    /**
     * Each of these stays null until its getter first computes it; Gson neither reads nor writes
     * transient fields.
     */
    private transient UserInfo _userInfo;
    private transient Date _joinedDate;
    private transient String _dateOfBirth;
    private transient SimpleArrayMap<String, Boolean> _optInSelections;
    private transient SimpleArrayMap<String, Boolean> _notificationCategorySelections;
    private transient SimpleArrayMap<String, Boolean> _pushNotificationCategorySelections;
    private transient List<String> _likedSongs;
    private transient List<String> _favoritedArtists;
    private transient Reward _nextReward;

    /**
     * Filled from the serialized form; every read of the user record goes through ensureUserInfo
     * rather than this list.
     */
    private List<UserInfo> users;
    private List<LikedTrack> likedTracks;
    private List<LikedArtist> likedArtists;
    private List<Reward> rewards;

    /**
     * Returns 0 when there is no user record, because ensureUserInfo then supplies a blank
     * UserInfo.
     */
    public int getId() {
        ensureUserInfo();
        return _userInfo.id;
    }

    public String getUuid() {
        ensureUserInfo();
        return _userInfo.uuid;
    }

    public String getEmail() {
        ensureUserInfo();
        return _userInfo.email;
    }

    public String getFirstName() {
        ensureUserInfo();
        return _userInfo.firstName;
    }

    public String getLastName() {
        ensureUserInfo();
        return _userInfo.lastName;
    }

    public String getNickname() {
        ensureUserInfo();
        return _userInfo.nickName;
    }

    public String getPhoto() {
        ensureUserInfo();
        return _userInfo.photo;
    }

    /**
     * Writes into the record object itself, which is the first element of users when one exists,
     * so later getPhoto calls see the new value.
     */
    public void setPhoto(String photo) {
        ensureUserInfo();
        _userInfo.photo = photo;
    }

    public String getRawJoinedDate() {
        ensureUserInfo();
        return _userInfo.createdAt;
    }

    /**
     * Cached after the first call. A null createdAt ends in the NullPointerException branch and an
     * unparsable one in the ParseException branch; either way the current time is stored and
     * returned from then on.
     */
    public Date getJoinedDate() {
        if (_joinedDate == null) {
            ensureUserInfo();
            try {
                _joinedDate = DATE_FORMAT.parse(_userInfo.createdAt);
            } catch (ParseException | NullPointerException e) {
                _joinedDate = new Date();
            }
        }
        return _joinedDate;
    }

    /**
     * Null or empty counts as valid so the field may be left blank; anything else must have the
     * slash-separated two-two-four digit shape.
     */
    public static boolean validateDateOfBirth(String dateOfBirth) {
        return TextUtils.isEmpty(dateOfBirth) || dateOfBirth.matches(DATE_OF_BIRTH_MATCH_STRING);
    }

    public String getRawDateOfBirth() {
        ensureUserInfo();
        return _userInfo.dateOfBirth;
    }

    /**
     * Reorders the leading year-month-day groups into month/day/year, e.g. groups 1, 2, 3 become
     * 2/3/1. A value not starting with that shape is returned unchanged, and null becomes "",
     * which is cached like any other result.
     */
    public String getDateOfBirth() {
        if (_dateOfBirth == null) {
            ensureUserInfo();
            if (_userInfo.dateOfBirth != null) {
                Matcher matcher = DATE_OF_BIRTH_PATTERN.matcher(_userInfo.dateOfBirth);
                if (matcher.find()) {
                    _dateOfBirth = matcher.group(2) + '/' + matcher.group(3) + '/' + matcher.group(1);
                } else {
                    _dateOfBirth = _userInfo.dateOfBirth;
                }
            } else {
                _dateOfBirth = "";
            }
        }
        return _dateOfBirth;
    }

    public String getGender() {
        ensureUserInfo();
        return _userInfo.gender;
    }

    public String getSource() {
        ensureUserInfo();
        return _userInfo.source;
    }

    public String getPhone() {
        ensureUserInfo();
        return _userInfo.phone;
    }

    public String getAddress() {
        ensureUserInfo();
        return _userInfo.address;
    }

    public String getCity() {
        ensureUserInfo();
        return _userInfo.city;
    }

    public String getState() {
        ensureUserInfo();
        return _userInfo.state;
    }

    public String getZip() {
        ensureUserInfo();
        return _userInfo.zip;
    }

    public String getTwitter() {
        ensureUserInfo();
        return _userInfo.twitter;
    }

    public boolean isEligibleForRewards() {
        ensureUserInfo();
        return _userInfo.eligibleForRewards;
    }

    /**
     * All nine fields must be non-null and non-empty; gender, nickname and twitter are not
     * required.
     */
    public boolean isRewardProfileComplete() {
        ensureUserInfo();
        return !TextUtils.isEmpty(_userInfo.firstName)
                && !TextUtils.isEmpty(_userInfo.lastName)
                && !TextUtils.isEmpty(_userInfo.dateOfBirth)
                && !TextUtils.isEmpty(_userInfo.email)
                && !TextUtils.isEmpty(_userInfo.phone)
                && !TextUtils.isEmpty(_userInfo.address)
                && !TextUtils.isEmpty(_userInfo.city)
                && !TextUtils.isEmpty(_userInfo.state)
                && !TextUtils.isEmpty(_userInfo.zip);
    }

    public boolean isNielsenOptOut() {
        ensureUserInfo();
        return _userInfo.nielsenOptOut;
    }

    /**
     * Built once from the record's list; null gives an empty map, and a repeated key keeps the
     * last value because put overwrites. The same map instance is returned each time, so edits
     * made by callers persist.
     */
    public SimpleArrayMap<String, Boolean> getOptInSelections() {
        if (_optInSelections == null) {
           ensureUserInfo();
           if (_userInfo.optInFields == null) {
               _optInSelections = new SimpleArrayMap<>(0);
           } else {
               _optInSelections = new SimpleArrayMap<>(_userInfo.optInFields.size());
               for (OptInSelection selection : _userInfo.optInFields) {
                   _optInSelections.put(selection.key, selection.value);
               }
           }
        }
        return _optInSelections;
    }

    /**
     * Same construction as getOptInSelections, from the notification category list.
     */
    public SimpleArrayMap<String, Boolean> getNotificationCategorySelections() {
        if (_notificationCategorySelections == null) {
            ensureUserInfo();
            if (_userInfo.notificationCategoryFields == null) {
                _notificationCategorySelections = new SimpleArrayMap<>(0);
            } else {
                _notificationCategorySelections = new SimpleArrayMap<>(_userInfo.notificationCategoryFields.size());
                for (OptInSelection selection : _userInfo.notificationCategoryFields) {
                    _notificationCategorySelections.put(selection.key, selection.value);
                }
            }
        }
        return _notificationCategorySelections;
    }

    /**
     * Same construction again, from the push notification category list.
     */
    public SimpleArrayMap<String, Boolean> getPushNotificationCategorySelections() {
        if (_pushNotificationCategorySelections == null) {
            ensureUserInfo();
            if (_userInfo.pushNotificationCategoryFields == null) {
                _pushNotificationCategorySelections = new SimpleArrayMap<>(0);
            } else {
                _pushNotificationCategorySelections = new SimpleArrayMap<>(_userInfo.pushNotificationCategoryFields.size());
                for (OptInSelection selection : _userInfo.pushNotificationCategoryFields) {
                    _pushNotificationCategorySelections.put(selection.key, selection.value);
                }
            }
        }
        return _pushNotificationCategorySelections;
    }

    public int getListenedToday() {
        ensureUserInfo();
        return _userInfo.listenedToday;
    }

    public int getListenedWeek() {
        ensureUserInfo();
        return _userInfo.listenedWeek;
    }

    public int getListenedMonth() {
        ensureUserInfo();
        return _userInfo.listenedMonth;
    }

    public int getListenedAllTime() {
        ensureUserInfo();
        return _userInfo.listenedAll;
    }

    /**
     * A null argument leaves all four counts unchanged.
     */
    public void setListeningStats(PingResult.ListeningStats listeningStats) {
        if (listeningStats != null) {
            ensureUserInfo();
            _userInfo.listenedToday = listeningStats.listenedToday;
            _userInfo.listenedWeek = listeningStats.listenedWeek;
            _userInfo.listenedMonth = listeningStats.listenedMonth;
            _userInfo.listenedAll = listeningStats.listenedAll;
        }
    }

    public String getListeningStatus() {
        ensureUserInfo();
        return _userInfo.listeningStatus;
    }

    /**
     * Flattens likedTracks into track ids on first call; likedTracks must be non-null here because
     * size() is called on it directly. Later adds and removes change only this cached list.
     */
    public List<String> getLikedSongs() {
        if (_likedSongs == null) {
            final int size = likedTracks.size();
            _likedSongs = new ArrayList<>(size);
            for (int i = 0; i < size; ++i) {
                _likedSongs.add(likedTracks.get(i).id);
            }
        }
        return _likedSongs;
    }

    public boolean isLikedSong(String track) {
        return getLikedSongs().contains(track);
    }

    /**
     * Skips ids already present, so the list never holds duplicates added through this method.
     */
    public void addLikedSong(String track) {
        final List<String> likedSongs = getLikedSongs();
        if (!likedSongs.contains(track)) {
            likedSongs.add(track);
        }
    }

    /**
     * Removes the first equal entry and does nothing if the id is absent.
     */
    public void removeLikedSong(String track) {
        getLikedSongs().remove(track);
    }

    /**
     * Same pattern as getLikedSongs over likedArtists, which must be non-null when first called.
     */
    public List<String> getFavoritedArtists() {
        if (_favoritedArtists == null) {
            final int size = likedArtists.size();
            _favoritedArtists = new ArrayList<>(size);
            for (int i = 0; i < size; ++i) {
                _favoritedArtists.add(likedArtists.get(i).id);
            }
        }
        return _favoritedArtists;
    }

    /**
     * Skips ids already present, like addLikedSong.
     */
    public void addFavoritedArtist(String artist) {
        final List<String> favoritedArtists = getFavoritedArtists();
        if (!favoritedArtists.contains(artist)) {
            favoritedArtists.add(artist);
        }
    }

    public void removeFavoritedArtist(String artist) {
        getFavoritedArtists().remove(artist);
    }

    /**
     * Falls back to the first reward whenever nothing is cached, so after setNextReward(null) the
     * next call picks rewards' first element again.
     */
    public Reward getNextReward() {
        if (_nextReward == null && rewards != null && rewards.size() > 0) {
            _nextReward = rewards.get(0);
        }
        return _nextReward;
    }

    public void setNextReward(Reward reward) {
        _nextReward = reward;
    }

    /**
     * Called before any record field is touched. With users null or empty, a blank UserInfo is
     * created and cached, so getters return 0, false or null instead of failing.
     */
    private void ensureUserInfo() {
        if (_userInfo == null) {
            if (users == null || users.size() == 0) {
                _userInfo = new UserInfo();
            } else {
                _userInfo = users.get(0);
            }
        }
    }

    /**
     * One user record; User reads and writes its fields directly, and eligibleForRewards is
     * reachable only because nested classes share private access with their enclosing class.
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    private static class UserInfo {
        public int id;
        public String uuid;
        public String email;
        public String source;
        public String firstName;
        public String lastName;
        public String nickName;
        public String phone;
        public String address;
        public String city;
        public String state;
        public String zip;
        public String gender;
        public String twitter;
        public String dateOfBirth;
        public boolean nielsenOptOut;
        public int listenedToday;
        public int listenedWeek;
        public int listenedMonth;
        public int listenedAll;
        public String listeningStatus;
        public String photo;
        public String createdAt;
        public List<OptInSelection> optInFields;
        public List<OptInSelection> notificationCategoryFields;
        List<OptInSelection> pushNotificationCategoryFields;
        private boolean eligibleForRewards;
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    private static class LikedTrack {
        // The serialized key track fills id.
        @SerializedName("track")
        public String id;
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    private static class LikedArtist {
        // The serialized key artist fills id.
        @SerializedName("artist")
        public String id;
    }

    /**
     * Logout call sent as a GET with no body; the listener receives the response's success flag.
     */
    public static class UserLogoutRequest extends JsonObjectRequest<Boolean> {
        private static final String JSON_SUCCESS = "success";

        public UserLogoutRequest(String url,
                                 Response.Listener<Boolean> listener,
                                 Response.ErrorListener errorListener) {
            super(Method.GET, url, null, listener, errorListener);
            // Turned off so each logout reaches the server instead of being answered from the
            // cache.
            setShouldCache(false);
        }

        @Override
        protected Boolean createFromJsonObject(JSONObject json) throws JSONException {
            // getBoolean accepts a boolean or the strings true and false in any case, and throws
            // JSONException when the key is missing or holds anything else.
            return json.getBoolean(JSON_SUCCESS);
        }
    }
}
