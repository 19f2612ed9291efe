package app.comic.web.panel;

import android.view.View;

// SKELETON
public final class ChapterCardRunnable implements Runnable {
    public final View view;
    public final ChapterPanel panel;

    public ChapterCardRunnable(View view, ChapterPanel panel, String name, String headImageUrl, int comicId, int status, boolean haveRead, String append) {
        this.view = view;
        this.panel = panel;
    }

    @Override
    public void run() { }
}
