/*
 * Holds one alarm sound's id, name, link, AAC link and stream flag in final fields, and converts
 * it to and from JSON and Android Parcels. toJson and the JSON constructor share short
 * single-letter keys. writeToParcel and the private Parcel constructor carry the same fields in
 * one fixed order, with the flag as 1 or 0. Sorting is by name, while equality and hashing look
 * only at id and stream flag.
 */
package com.quavaren.hubbard.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmAudio implements Comparable<AlarmAudio>, Parcelable {
    public final int id;
    public final String name;
    public final String link;
    public final String aacLink;
    public final boolean isStream;

    /**
     * toJson and the JSON constructor share these keys, so renaming one stops JSON written under
     * the old key from reading back.
     */
    private static final String JSON_ID = "i";
    private static final String JSON_NAME = "n";
    private static final String JSON_LINK = "l";
    private static final String JSON_AAC = "a";
    private static final String JSON_IS_STREAM = "s";

    public AlarmAudio(final int id, final String name, final String link, final String aacLink, final boolean isStream) {
        this.id = id;
        this.name = name;
        this.link = link;
        this.aacLink = aacLink;
        this.isStream = isStream;
    }

    public AlarmAudio(final JSONObject json) throws JSONException {
        // Each get call throws JSONException when its key is absent, so every field, the AAC link
        // included, must be present.
        this(json.getInt(JSON_ID), json.getString(JSON_NAME), json.getString(JSON_LINK), json.getString(JSON_AAC), json.getBoolean(JSON_IS_STREAM));
    }

    private AlarmAudio(final Parcel parcel) {
        // Reads must follow writeToParcel's exact order, or values land in the wrong fields.
        id = parcel.readInt();
        name = parcel.readString();
        link = parcel.readString();
        aacLink = parcel.readString();
        isStream = parcel.readInt() != 0;
    }

    /**
     * A null name or link is left out, so the JSON constructor would throw on reading it back; a
     * sound without an AAC link stores it empty.
     */
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put(JSON_ID, id);
        json.put(JSON_NAME, name);
        json.put(JSON_LINK, link);
        json.put(JSON_AAC, aacLink != null ? aacLink : "");
        json.put(JSON_IS_STREAM, isStream);
        return json;
    }

    @Override
    public int compareTo(final AlarmAudio another) {
        if (name == null) {
            // Null names sort before any non-null name, and two nulls tie.
            return another.name == null ? 0 : -1;
        } else if (another.name == null) {
            return 1;
        } else {
            // Case is ignored, so "Beep" and "beep" compare as 0 even when their ids differ.
            return name.compareToIgnoreCase(another.name);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeInt(id);
        out.writeString(name);
        out.writeString(link);
        out.writeString(aacLink);
        // The flag is written as 1 or 0 and read back as true for any nonzero value.
        out.writeInt(isStream ? 1 : 0);
    }

    public static final Parcelable.Creator<AlarmAudio> CREATOR = new Parcelable.Creator<AlarmAudio>() {
        @Override
        public AlarmAudio[] newArray(final int size) {
            return new AlarmAudio[size];
        }

        @Override
        public AlarmAudio createFromParcel(final Parcel source) {
            return new AlarmAudio(source);
        }
    };

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only id and isStream feed the hash, matching equals; 1231 and 1237 are
        // Boolean.hashCode's values, so id 5 with a stream gives 31*(31+5)+1231 = 2347.
        result = prime * result + id;
        result = prime * result + (isStream ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        // Names and links are not compared, so two sounds with equal id and flag are equal
        // whatever their names.
        AlarmAudio other = (AlarmAudio) obj;
        if (id != other.id) {
            return false;
        }
        if (isStream != other.isStream) {
            return false;
        }
        return true;
    }

}
