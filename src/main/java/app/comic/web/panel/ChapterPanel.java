package app.comic.web.panel;

import android.app.Activity;

// SKELETON
public final class ChapterPanel {
    public final Activity activity;
    public int count;

    public ChapterPanel(Activity activity) {
        this.activity = activity;
    }

    public void reset() {
        count++;
    }
}
