package app.manga.core.ui.template;

import app.comic.web.panel.task.ChapterListTask;

// Opens a list card's comic through the screen that owns the list
public final class CardController {
    public final ChapterListTask holder;

    public CardController(ChapterListTask holder) {
        this.holder = holder;
    }
}
