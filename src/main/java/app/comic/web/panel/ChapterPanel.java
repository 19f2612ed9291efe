package app.comic.web.panel;

import android.app.Activity;

import app.comic.web.panel.task.ChapterListTask;

// The cards of one list; count is how many entries the task has handed it so far
public final class ChapterPanel {
    public final ChapterListTask task;
    public final Activity activity;
    public int count;

    public ChapterPanel(ChapterListTask task) {
        this.task = task;
        this.activity = task.owner;
    }

    // Called before each new card: the card's index is count - 1 afterwards
    public void reset() {
        count++;
    }
}
