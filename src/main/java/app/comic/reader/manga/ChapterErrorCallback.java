package app.comic.reader.manga;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import top.quadenia.dmzj.activity.MyActivity;

// SKELETON
public final class ChapterErrorCallback extends Lambda<Unit> implements Function0<Unit> {
    public final MyActivity activity;

    public ChapterErrorCallback(MyActivity activity) {
        super(0);
        this.activity = activity;
    }

    @Override
    public final Unit invoke() {
        return Unit.INSTANCE;
    }
}
