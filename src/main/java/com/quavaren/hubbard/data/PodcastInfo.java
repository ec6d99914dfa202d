/*
 * Immutable holder of one podcast feed's title, URL and image, set once in the constructor and
 * read through getters. Nothing here checks the values, so any of them may be null.
 */
package com.quavaren.hubbard.data;

/**
 * A podcast feed the station offers: its title, feed URL and image, as in the config's
 * hll-rss-feeds.
 */
public class PodcastInfo {
    private final String title;
    private final String url;
    private final String image;

    public PodcastInfo(String title, String url, String image) {
        this.title = title;
        this.url = url;
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getImage() {
        return image;
    }
}
