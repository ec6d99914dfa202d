/*
 * Immutable holder for one time's display text, its server tag, and whether it started out
 * selected. Nothing here changes after construction.
 */
package com.quavaren.hubbard.time;

/**
 * One listen-and-win time: the text shown, the tag sent to the server, and whether the user had
 * already chosen it.
 */
public class TimeModel {
    private final String time;
    private final String tag;
    private final boolean initialValue;

    public TimeModel(String time, String tag, boolean initialValue) {
        this.time = time;
        this.tag = tag;
        this.initialValue = initialValue;
    }

    public String getTime() {
        return time;
    }

    public String getTag() {
        return tag;
    }

    public boolean isInitialValue() {
        return initialValue;
    }
}
