/*
 * Implements the SAX handler contract for any document made of repeated item elements. While
 * parsing, it tracks the open item and the one text value being captured. Values go into the open
 * item's map, or into a separate map for values outside the items. Text is captured from a
 * matching start tag to the matching end tag; attribute values are stored as soon as their start
 * tag is seen. For example, with title expected in both lists,
 * "<channel><title>News</title><item><title> A </title></item></channel>" yields the single value
 * "News" and one item whose title is "A".
 */
package com.quavaren.xml;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Makes one record per item element, holding the expected values found inside it. Single values
 * are read outside the items only, so an item's title does not stand for the channel's. The first
 * occurrence of a value wins. Text values are trimmed; CDATA counts as text.
 */
public class GenericXmlItemHandler extends XmlItemHandler {
    private final String _itemTag;
    private final List<ValueIdentifier> _expected;
    private final List<ValueIdentifier> _single;

    /**
     * One map per item element, in document order; size() and getValueForIndex index into this
     * list.
     */
    private final List<Map<ValueIdentifier, String>> _items = new ArrayList<>();
    private final Map<ValueIdentifier, String> _singleValues = new HashMap<>();

    /**
     * Null outside an item. While non-null, matches are looked up in _expected and stored here;
     * otherwise _single and _singleValues are used.
     */
    private Map<ValueIdentifier, String> _currentItem;
    /**
     * At most one text value is captured at a time. A second text identifier that matches while
     * one is open is ignored, and that value stays missing.
     */
    private ValueIdentifier _currentText;
    /**
     * Collects every character event until the end tag, including text from nested child elements,
     * because characters() does not check depth.
     */
    private final StringBuilder _text = new StringBuilder();

    public GenericXmlItemHandler(String itemTag, List<ValueIdentifier> expected) {
        this(itemTag, expected, Collections.<ValueIdentifier>emptyList());
    }

    public GenericXmlItemHandler(String itemTag, List<ValueIdentifier> expected, List<ValueIdentifier> single) {
        _itemTag = itemTag;
        _expected = expected;
        _single = single;
    }

    @Override
    public void startDocument() {
        // Clears state left by an earlier document, because XmlRequest passes the same handler
        // instance to every parse.
        _items.clear();
        _singleValues.clear();
        _currentItem = null;
        _currentText = null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // The item tag itself never yields a value, even if an identifier names it. Each new item
        // starts with an empty map.
        if (qName.equals(_itemTag)) {
            _currentItem = new HashMap<>();
            _items.add(_currentItem);
            return;
        }
        // Chooses the target map and the identifier list from one condition, so values found
        // outside an item never leak into it, and the reverse.
        Map<ValueIdentifier, String> values = _currentItem != null ? _currentItem : _singleValues;
        for (ValueIdentifier identifier : _currentItem != null ? _expected : _single) {
            // The containsKey check keeps the first occurrence. A text value is stored only when
            // its tag closes, so until then a repeat occurrence still passes this check and is
            // stopped by the _currentText check below.
            if (!identifier.getTag().equals(qName) || values.containsKey(identifier)) {
                continue;
            }
            if (identifier.getAttribute() == null) {
                if (_currentText == null) {
                    _currentText = identifier;
                    // Clears text left over from the previous capture before appending new
                    // characters.
                    _text.setLength(0);
                }
            } else {
                // An element without the attribute stores nothing, so a later element with the
                // same tag may still supply it.
                String value = attributes.getValue(identifier.getAttribute());
                if (value != null) {
                    values.put(identifier, value);
                }
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (_currentText != null) {
            _text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Only the end tag whose name matches the captured identifier stores the text. With
        // same-named nested tags, the inner end tag closes the capture.
        if (_currentText != null && _currentText.getTag().equals(qName)) {
            (_currentItem != null ? _currentItem : _singleValues).put(_currentText, _text.toString().trim());
            _currentText = null;
        } else if (qName.equals(_itemTag)) {
            // Items are not nested: after an item closes, values go to the single map until the
            // next item opens.
            _currentItem = null;
        }
    }

    @Override
    public int size() {
        return _items.size();
    }

    /**
     * A missing tag's text is empty; a missing attribute is null.
     */
    @Override
    public String getValueForIndex(int index, ValueIdentifier identifier) {
        // The index must be below size(); otherwise the list throws IndexOutOfBoundsException.
        String value = _items.get(index).get(identifier);
        return value == null && identifier.getAttribute() == null ? "" : value;
    }

    /**
     * Returns null when the document has no such value outside its items.
     */
    public String getSingleValue(ValueIdentifier identifier) {
        return _singleValues.get(identifier);
    }
}
