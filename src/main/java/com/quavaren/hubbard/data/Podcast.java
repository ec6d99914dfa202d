/*
 * Represents a podcast feed read from XML: a title, an image URL and the episodes in the order the
 * handler indexes them. PodcastRequest fetches the feed with GET. It sets up a
 * GenericXmlItemHandler with feed-level values read once and values read for each "item" element.
 * createFromXmlHandler then walks the items by index to build Episode objects. Empty image values
 * become null, so callers test a single case. Episodes compare by their text content.
 */
package com.quavaren.hubbard.data;

import androidx.annotation.Nullable;

import com.android.volley.Response;
import com.quavaren.volley.XmlRequest;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class Podcast {
    private final String _title;
    private final String _image;
    private final List<Episode> _episodes;

    public Podcast(String title, String image, List<Episode> episodes) {
        _title = title;
        _image = image;
        _episodes = episodes;
    }

    public String getTitle() { return _title; }
    public String getImage() { return _image; }
    public List<Episode> getEpisodes() { return _episodes; }
    /**
     * Gives null instead of throwing when there is no list or the index is out of range; for
     * example, index 3 on a list of three episodes gives null.
     */
    public Episode getEpisode(int index) { return _episodes != null && index >= 0 && index < _episodes.size() ? _episodes.get(index) : null; }

    public static class Episode {
        private final String _title;
        private final String _pubDate;
        private final String _description;
        private final String _image;
        private final String _enclosure;
        /**
         * Boxed so that null can mean no download date. The five-argument constructor passes null.
         */
        private final Long _downloadDate;

        public Episode(String title, String pubDate, String description, String image,
                       String enclosure) {
            this(title, pubDate, description, image, enclosure, null);
        }

        public Episode(String title, String pubDate, String description, String image,
                       String enclosure, @Nullable Long downloadDate) {
            _title = title;
            _pubDate = pubDate;
            _description = description;
            _image = image;
            _enclosure = enclosure;
            _downloadDate = downloadDate;
        }

        public String getTitle() { return _title; }
        public String getPubDate() { return _pubDate; }
        public String getDescription() { return _description; }
        public String getImage() { return _image; }
        public String getEnclosure() { return _enclosure; }
        public Long getDownloadDate() { return _downloadDate; }

        /**
         * Compares the five text fields, treating two nulls as equal. _downloadDate is left out,
         * so episodes that differ only in download date are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Episode episode = (Episode) o;

            if (_title != null ? !_title.equals(episode._title) : episode._title != null)
                return false;
            if (_pubDate != null ? !_pubDate.equals(episode._pubDate) : episode._pubDate != null)
                return false;
            if (_description != null ? !_description.equals(episode._description) : episode._description != null)
                return false;
            if (_image != null ? !_image.equals(episode._image) : episode._image != null)
                return false;
            return _enclosure != null ? _enclosure.equals(episode._enclosure) : episode._enclosure == null;
        }

        /**
         * Standard multiply-by-31 combination over the same five fields equals() uses, keeping the
         * two consistent. A null field adds 0.
         */
        @Override
        public int hashCode() {
            int result = _title != null ? _title.hashCode() : 0;
            result = 31 * result + (_pubDate != null ? _pubDate.hashCode() : 0);
            result = 31 * result + (_description != null ? _description.hashCode() : 0);
            result = 31 * result + (_image != null ? _image.hashCode() : 0);
            result = 31 * result + (_enclosure != null ? _enclosure.hashCode() : 0);
            return result;
        }
    }

    public static class PodcastRequest extends XmlRequest<Podcast> {
        private static final String ITEM_TAG = "item";
        private static final ValueIdentifier PODCAST_TITLE = new ValueIdentifier("title");
        /**
         * Pairs the itunes:image tag with "href", which in podcast RSS carries the image URL.
         */
        private static final ValueIdentifier PODCAST_IMAGE = new ValueIdentifier("itunes:image", "href");
        /**
         * Feed-level values, read once for the whole document rather than per item.
         */
        private static final List<ValueIdentifier> SINGLE_VALUES = Arrays.asList(
                PODCAST_TITLE,
                PODCAST_IMAGE
        );

        private static final ValueIdentifier EPISODE_TITLE = new ValueIdentifier("title");
        private static final ValueIdentifier EPISODE_PUB_DATE = new ValueIdentifier("pubDate");
        private static final ValueIdentifier EPISODE_DESCRIPTION = new ValueIdentifier("description");
        private static final ValueIdentifier EPISODE_IMAGE = new ValueIdentifier("itunes:image", "href");
        private static final ValueIdentifier EPISODE_ENCLOSURE = new ValueIdentifier("enclosure", "url");
        /**
         * Values collected for each ITEM_TAG element, giving one set per episode.
         */
        private static final List<ValueIdentifier> EXPECTED_VALUES = Arrays.asList(
                EPISODE_TITLE,
                EPISODE_PUB_DATE,
                EPISODE_DESCRIPTION,
                EPISODE_IMAGE,
                EPISODE_ENCLOSURE
        );

        public PodcastRequest(String url, Response.Listener<Podcast> listener, Response.ErrorListener errorListener) {
            // A new handler is built for each request from the shared identifier lists.
            super(Method.GET, url, new GenericXmlItemHandler(ITEM_TAG, EXPECTED_VALUES, SINGLE_VALUES), listener, errorListener);
        }

        @Override
        protected Podcast createFromXmlHandler(XmlItemHandler responseHandler) {
            // The constructor supplied a GenericXmlItemHandler, so this cast expects that same
            // handler back.
            GenericXmlItemHandler handler = ((GenericXmlItemHandler) responseHandler);
            final int episodeCount = handler.size();
            // Sized to the item count. A feed with zero items yields an empty list, not null.
            final List<Episode> episodes = new ArrayList<>(episodeCount);
            for (int i = 0; i < episodeCount; i++) {
                // Only the image is normalized to null. Title, date, description and enclosure
                // pass through exactly as the handler returns them.
                final Episode episode = new Episode(
                        handler.getValueForIndex(i, EPISODE_TITLE),
                        handler.getValueForIndex(i, EPISODE_PUB_DATE),
                        handler.getValueForIndex(i, EPISODE_DESCRIPTION),
                        emptyToNull(handler.getValueForIndex(i, EPISODE_IMAGE)),
                        handler.getValueForIndex(i, EPISODE_ENCLOSURE)
                );
                episodes.add(episode);
            }
            return new Podcast(
                    handler.getSingleValue(PODCAST_TITLE),
                    emptyToNull(handler.getSingleValue(PODCAST_IMAGE)),
                    episodes
            );
        }

        private static @Nullable String emptyToNull(@Nullable String string) {
            // Null and empty both become null. Any other string, even one of only spaces, is
            // returned unchanged.
            return string == null || string.length() == 0 ? null : string;
        }
    }
}
