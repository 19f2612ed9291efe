/*
 * Holds a single ComicView reference, fixed at construction.
 */
package app.ui;

import app.comic.reader.web.view.ComicView;

public final class ActivityHolder {
    public final ComicView activity;

    public ActivityHolder(ComicView activity) {
        this.activity = activity;
    }
}
