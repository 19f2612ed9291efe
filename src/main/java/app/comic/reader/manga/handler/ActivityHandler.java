package app.comic.reader.manga.handler;

import android.os.Handler;
import android.os.Looper;

import top.quadenia.dmzj.activity.MyActivity;

// SKELETON
public final class ActivityHandler extends Handler {
    public final MyActivity activity;

    public ActivityHandler(MyActivity activity, Looper looper) {
        super(looper);
        this.activity = activity;
    }
}
