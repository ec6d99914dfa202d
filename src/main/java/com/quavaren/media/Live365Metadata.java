package com.quavaren.media;

import android.util.Log;

import com.android.volley.Response;
import com.quavaren.volley.XmlRequest;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.util.Arrays;
import java.util.List;

public class Live365Metadata {
    /**
     * A quick simple metadata request that fetches the metadata from Live365. The playlist will be retrieved,
     * but only the first playlist record will be used.
     */
    public static class Live365MetadataRequest extends XmlRequest<Live365Metadata> {

        /**
         * Creates a new request with the given URL. Be sure to use your correct metadata URL provided
         * by Live365. This is not validated to be in the correct form. For example:
         * <ul><li>http://www.live365.com/pls/: {station id}.xml?sessionid=Y&&d={timestamp}</li></ul>
         * Provide just the URL with the query parameters.
         *
         * @param url           The metadata URL.
         * @param listener      The listener that will receive the metadata.
         * @param errorListener The listener that will be notified if any errors occur.
         */
        public Live365MetadataRequest(final String url,
                                      Response.Listener<Live365Metadata> listener,
                                      Response.ErrorListener errorListener) {
            // The handler collects one item per "Playlist" element, reading only the value tags in
            // EXPECTED_TAGS.
            super(Method.GET, url, new GenericXmlItemHandler(XML_ITEM_TAG, EXPECTED_TAGS), listener, errorListener);
        }

        @Override
        protected Live365Metadata createFromXmlHandler(XmlItemHandler xmlItemHandler) {
            // Only the first playlist record is used. No records gives null rather than empty
            // metadata.
            if (xmlItemHandler.size() > 0) {
                int refresh;
                try {
                    // Integer.parseInt throws NumberFormatException on empty text too, so a missing
                    // Refresh also falls back to 30.
                    refresh = Integer.parseInt(xmlItemHandler.getValueForIndex(0, XML_REFRESH));
                } catch (NumberFormatException e) {
                    Log.w(Live365MetadataRequest.class.getSimpleName(),
                            "NumberFormatException in data for refresh time: " +
                                    xmlItemHandler.getValueForIndex(0, XML_REFRESH), e);
                    refresh = 30; // pick a reasonable default
                }
                // parse the image tag
                String img  = xmlItemHandler.getValueForIndex(0, XML_ALBUM_ART);
                if (img != null) {
                    // Exactly one "img=" must appear, and the text after it is kept. For example,
                    // "x?img=a.jpg" gives "a.jpg". Because split drops trailing empty strings,
                    // "x?img=" gives one piece, and the link becomes null, as it does with no
                    // marker or with two.
                    String[] imgArr = img.split("img=");
                    if (imgArr.length == 2) {
                        img = imgArr[1];
                    } else {
                        img = null;
                    }
                }

                return new Live365Metadata(refresh,
                        xmlItemHandler.getValueForIndex(0, XML_TITLE),
                        xmlItemHandler.getValueForIndex(0, XML_ARTIST),
                        img);
            } else {
                return null;
            }
        }
    }

    private static final String XML_ITEM_TAG = "Playlist";
    private static final ValueIdentifier XML_REFRESH = new ValueIdentifier("Refresh");
    private static final ValueIdentifier XML_TITLE = new ValueIdentifier("Title");
    private static final ValueIdentifier XML_ARTIST = new ValueIdentifier("Artist");
    private static final ValueIdentifier XML_ALBUM_ART = new ValueIdentifier("visualURL");
    /**
     * A new value must be listed here as well, or the handler will not collect it.
     */
    private static final List<ValueIdentifier> EXPECTED_TAGS = Arrays.asList(
            XML_REFRESH, XML_TITLE, XML_ARTIST, XML_ALBUM_ART
            );

    private final int _refresh;
    private final String _title;
    private final String _artist;
    private final String _albumArtLink;

    /**
     * Private, so instances come only from Live365MetadataRequest.
     */
    private Live365Metadata(int refresh, String title,
                            String artist, String albumArtLink) {
        _refresh = refresh;
        _title = title;
        _artist = artist;
        _albumArtLink = albumArtLink;
    }

    public int getRefresh() {
        return _refresh;
    }

    public String getTitle() {
        return _title;
    }

    public String getArtist() {
        return _artist;
    }

    public String getAlbumArtLink() {
        return _albumArtLink;
    }
}
