package com.quavaren.hubbard.data;

/**
 * Simple class that represents a user opt-in choice.
 */
public class OptInSelection {
    /**
     * The key identifying the opt-in choice.
     */
    public String key;

    /**
     * Whether the choice is selected.
     */
    public boolean value;

    /**
     * Plain holder; both fields stay public and mutable after construction.
     */
    public OptInSelection(String key, boolean value) {
        this.key = key;
        this.value = value;
    }
}
