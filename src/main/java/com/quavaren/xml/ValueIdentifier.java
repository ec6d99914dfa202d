/*
 * Acts as a key naming one value in an XML document. Identifiers are compared and hashed by tag
 * and attribute together, so two separately built instances find the same map entry in the
 * handler. The tag must be non-null, since equals and hashCode use it without a null check.
 */
package com.quavaren.xml;

/**
 * Names a value in an XML document: the text of a tag, or one attribute of it. Tags are qualified
 * names as written, such as "itunes:image".
 */
public class ValueIdentifier {
    private final String _tag;
    private final String _attribute;

    /**
     * Text of the tag, because the attribute is null.
     */
    public ValueIdentifier(String tag) {
        this(tag, null);
    }

    public ValueIdentifier(String tag, String attribute) {
        _tag = tag;
        _attribute = attribute;
    }

    /**
     * Package-private, so only the xml package's handlers read the parts.
     */
    String getTag() {
        return _tag;
    }

    String getAttribute() {
        return _attribute;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ValueIdentifier that = (ValueIdentifier) o;
        // A null attribute matches only another null attribute, so a tag's text and its attributes
        // are distinct keys.
        return _tag.equals(that._tag) && (_attribute != null ? _attribute.equals(that._attribute) : that._attribute == null);
    }

    @Override
    public int hashCode() {
        return 31 * _tag.hashCode() + (_attribute != null ? _attribute.hashCode() : 0);
    }
}
