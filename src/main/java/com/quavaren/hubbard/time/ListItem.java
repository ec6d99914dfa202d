/*
 * Contract for list entries that are either headers or rows carrying text.
 */
package com.quavaren.hubbard.time;

public interface ListItem {
    boolean isHeader();

    String getText();

}
