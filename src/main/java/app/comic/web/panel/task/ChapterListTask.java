package app.comic.web.panel.task;

import android.view.View;

import app.api.MangaApi;
import app.comic.reader.web.view.ComicView;
import app.comic.web.panel.ChapterPanel;
import unnamed.ResponseHandler;

/**
 * Loads a list page after page (url + page, page 0 first) into ResponseHandler kind 3. Set as the
 * scroll view's listener, it loads the next page when the end is reached.
 */
public final class ChapterListTask implements View.OnScrollChangeListener {
    public final ComicView owner;
    public final String url;
    public final boolean statusFromTitle;
    public volatile boolean cancelled;
    public int page;
    public volatile boolean done = true;
    // panel.count when the last page was asked for; the same count after it means it was empty
    private int loaded = -1;
    private final ChapterPanel panel;

    public ChapterListTask(ComicView owner, String url, boolean statusFromTitle) {
        this.owner = owner;
        this.url = url;
        this.statusFromTitle = statusFromTitle;
        this.panel = new ChapterPanel(this);
    }

    public ChapterPanel panel() { return panel; }

    // The next page loads only when the last one is done and was not empty
    public final void load() {
        if (cancelled || !done || loaded == panel.count) return;
        loaded = panel.count;
        done = false;
        MangaApi.INSTANCE.fetchAsync(url + page, new ResponseHandler(3, this));
    }

    @Override
    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // 1 is downwards: the end is reached when it can't scroll further down
        if (!v.canScrollVertically(1)) load();
    }
}
