package app.manga.core.activity;

import app.comic.reader.manga.handler.ActivityHandler;

// SKELETON
public final class TabOwner {
    public final ActivityHandler holder;

    public TabOwner(ActivityHandler holder) {
        this.holder = holder;
    }
}
