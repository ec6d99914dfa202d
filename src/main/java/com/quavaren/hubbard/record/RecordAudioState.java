/*
 * Holds five flags for the audio-recording screen and can be written to and rebuilt from a Parcel,
 * storing each flag as the int 1 or 0.
 */
package com.quavaren.hubbard.record;

import android.os.Parcel;
import android.os.Parcelable;

class RecordAudioState implements Parcelable {

    boolean recordPermissionNeeded;
    boolean recordPermissionGranted;
    boolean loading;
    boolean sendError;
    boolean recordingError;

    RecordAudioState() {}

    /**
     * Fields must be read in the same order writeToParcel writes them, and any int other than 1
     * reads back as false.
     */
    private RecordAudioState(Parcel in) {
        recordPermissionNeeded = in.readInt() == 1;
        recordPermissionGranted = in.readInt() == 1;
        loading = in.readInt() == 1;
        sendError = in.readInt() == 1;
        recordingError = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(recordPermissionNeeded ? 1 : 0);
        dest.writeInt(recordPermissionGranted ? 1 : 0);
        dest.writeInt(loading ? 1 : 0);
        dest.writeInt(sendError ? 1 : 0);
        dest.writeInt(recordingError ? 1 : 0);
    }

    /**
     * Parcel looks up this CREATOR to rebuild instances through the private Parcel constructor.
     */
    public static final Creator<RecordAudioState> CREATOR = new Creator<RecordAudioState>() {
        @Override
        public RecordAudioState createFromParcel(Parcel in) {
            return new RecordAudioState(in);
        }

        @Override
        public RecordAudioState[] newArray(int size) {
            return new RecordAudioState[size];
        }
    };
}
