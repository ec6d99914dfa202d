/*
 * Represents a contest read as JSON and fetched as a list by an uncached GET request. Its HTML
 * content is rendered to text, and its expiration timestamp is parsed on first use and cached. As
 * a Parcelable it writes and reads its eight serialized fields in one fixed order. Its natural
 * ordering puts featured contests ahead of the rest.
 */
package com.quavaren.hubbard.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import androidx.annotation.NonNull;

import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.quavaren.hubbard.HubbardUtils;
import com.quavaren.hubbard.volley.HubbardRequest;
import com.quavaren.hubbard.volley.ResponseWrapper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("unused")
public class Contest implements Comparable<Contest>, Parcelable {
    /**
     * Takes timestamps with a numeric zone offset such as +0000, and uses the device's default
     * locale.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());

    private int id;
    private String title;
    private String photo;
    private String description;
    private String content;
    private String expiration;
    private String url;
    private boolean isFeatured;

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

    public String getDescription() {
        return description;
    }

    public CharSequence getContent() {
        // Converts the HTML to styled text, then passes it through
        // HubbardUtils.trimTrailingWhitespace. Null content becomes an empty string.
        return content == null ? "" : HubbardUtils.trimTrailingWhitespace(Html.fromHtml(content));
    }

    public Date getExpiration() {
        // Parsed once and cached. An unparseable expiration is replaced by the time of this first
        // call.
        if (_expirationDate == null) {
            try {
                _expirationDate = DATE_FORMAT.parse(expiration);
            } catch (ParseException e) {
                _expirationDate = new Date();
            }
        }
        return _expirationDate;
    }

    public String getUrl() {
        return url;
    }

    public boolean isFeatured() {
        return isFeatured;
    }

    public static class ContestListRequest extends HubbardRequest<List<Contest>> {
        public ContestListRequest(String url, Response.Listener<List<Contest>> listener, Response.ErrorListener errorListener) {
            super(new TypeToken<ResponseWrapper<List<Contest>>>(){}, Method.GET, url, listener, errorListener);
            setShouldCache(false);
        }
    }

    /**
     * Featured against plain gives -1, plain against featured gives 1, and two of the same kind
     * give 0. A stable sort therefore keeps the existing order within each group.
     */
    @Override
    public int compareTo(@NonNull Contest other) {
        if (isFeatured()) {
            return other.isFeatured() ? 0 : -1;
        } else {
            return other.isFeatured() ? 1 : 0;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match createFromParcel exactly. The boolean travels as 1 or 0.
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(photo);
        dest.writeString(description);
        dest.writeString(content);
        dest.writeString(expiration);
        dest.writeString(url);
        dest.writeInt(isFeatured ? 1 : 0);
    }

    public static final Creator<Contest> CREATOR = new Creator<Contest>() {
        @Override
        public Contest createFromParcel(Parcel source) {
            // Fills a new instance field by field. The cached expiration date is not carried over
            // and is parsed again on demand.
            Contest contest = new Contest();
            contest.id = source.readInt();
            contest.title = source.readString();
            contest.photo = source.readString();
            contest.description = source.readString();
            contest.content = source.readString();
            contest.expiration = source.readString();
            contest.url = source.readString();
            contest.isFeatured = source.readInt() == 1;
            return contest;
        }

        @Override
        public Contest[] newArray(int size) {
            return new Contest[size];
        }
    };
}
