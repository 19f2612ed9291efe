package app.comic.reader.manga;

import android.content.Intent;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import top.quadenia.dmzj.activity.DlActivity;
import top.quadenia.dmzj.activity.MyActivity;

/**
 * Passed to openComic as doWhenFinish: once the comic is loaded, its chapter list opens.
 */
public final class OpenChaptersCallback extends Lambda<Unit> implements Function0<Unit> {
    public final MyActivity activity;

    public OpenChaptersCallback(MyActivity activity) {
        super(0);
        this.activity = activity;
    }

    @Override
    public final Unit invoke() {
        activity.startActivity(new Intent(activity, DlActivity.class));
        return Unit.INSTANCE;
    }
}
