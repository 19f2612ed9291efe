package app.manga.core.activity;

import app.comic.reader.manga.handler.ActivityHandler;

// Gives the recommendation cards' listeners (TabClickListener 0 to 2) their MyActivity
public final class TabOwner {
    public final ActivityHandler holder;

    public TabOwner(ActivityHandler holder) {
        this.holder = holder;
    }
}
