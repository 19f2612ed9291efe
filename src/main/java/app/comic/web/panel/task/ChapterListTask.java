package app.comic.web.panel.task;

import app.comic.reader.web.view.ComicView;
import app.comic.web.panel.ChapterPanel;

// SKELETON
public final class ChapterListTask {
    public final ComicView owner;
    public final String url;
    public final boolean statusFromTitle;
    public boolean cancelled;
    public int page;
    public boolean done;
    private final ChapterPanel panel;

    public ChapterListTask(ComicView owner, String url, boolean statusFromTitle) {
        this.owner = owner;
        this.url = url;
        this.statusFromTitle = statusFromTitle;
        this.panel = new ChapterPanel(owner);
    }

    public ChapterPanel panel() { return panel; }
}
