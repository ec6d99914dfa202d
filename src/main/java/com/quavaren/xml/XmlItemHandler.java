/*
 * Defines the read side of a SAX handler: after parsing, callers ask how many items were found and
 * read values by item index.
 */
package com.quavaren.xml;

import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects a list of items from a document.
 */
public abstract class XmlItemHandler extends DefaultHandler {
    /**
     * Valid indexes for getValueForIndex run from 0 to size() - 1.
     */
    public abstract int size();

    /**
     * Returns null when the item has no such value.
     */
    public abstract String getValueForIndex(int index, ValueIdentifier identifier);
}
