/*
 * Pairs a header string with its list of TimeModel entries. getTimes returns the same list that
 * was passed in, so changes made through it show in this object.
 */
package com.quavaren.hubbard.time;

import java.util.ArrayList;

/**
 * One day of listen-and-win times: its header and its times.
 */
public class DayModel {
    private final String header;
    private final ArrayList<TimeModel> times;

    public DayModel(String header, ArrayList<TimeModel> times) {
        this.header = header;
        this.times = times;
    }

    public String getHeader() {
        return header;
    }

    public ArrayList<TimeModel> getTimes() {
        return times;
    }
}
