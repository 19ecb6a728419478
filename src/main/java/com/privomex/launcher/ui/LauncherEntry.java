/*
 * Immutable data for one launcher tile: an id, texts, an artwork key and drawables. contentKey
 * joins the four string fields with newlines into one string.
 */
package com.privomex.launcher.ui;

import android.graphics.drawable.Drawable;

public final class LauncherEntry {
    public final String id;
    public final String title;
    public final String subtitle;
    public final String artworkKey;
    public final Drawable banner;
    public final Drawable icon;

    public LauncherEntry(String id, String title, String subtitle,
                         String artworkKey, Drawable banner, Drawable icon) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.artworkKey = artworkKey;
        this.banner = banner;
        this.icon = icon;
    }

    /**
     * Null fields appear as the text "null", because of string concatenation.
     */
    String contentKey() {
        return id + '\n' + title + '\n' + subtitle + '\n' + artworkKey;
    }
}
