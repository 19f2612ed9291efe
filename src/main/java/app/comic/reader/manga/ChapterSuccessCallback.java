package app.comic.reader.manga;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import top.quadenia.dmzj.activity.MyActivity;

// SKELETON
public final class ChapterSuccessCallback extends Lambda<Unit> implements Function0<Unit> {
    public final MyActivity activity;
    public final int index;
    public final String title;

    public ChapterSuccessCallback(MyActivity activity, int index, String title) {
        super(0);
        this.activity = activity;
        this.index = index;
        this.title = title;
    }

    @Override
    public final Unit invoke() {
        return Unit.INSTANCE;
    }
}
