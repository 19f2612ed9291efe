package app.comic.reader.manga;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import top.quadenia.dmzj.activity.MainActivity;
import top.quadenia.dmzj.activity.MyActivity;

/**
 * Passed to openComic as onFailed: when the comic can't be opened, it offers the comic's web page,
 * which the recreated screen's onResume hands to the main screen.
 */
public final class OfferWebPageCallback extends Lambda<Unit> implements Function0<Unit> {
    public final MyActivity activity;
    public final int index;
    public final String title;

    public OfferWebPageCallback(MyActivity activity, int index, String title) {
        super(0);
        this.activity = activity;
        this.index = index;
        this.title = title;
    }

    @Override
    public final Unit invoke() {
        final String url = MainActivity.getWebState().getHomeUrl() + "/info/" + activity.ids[index] + ".html";
        activity.showDialog("无法打开漫画", title + "无法打开，是否打开网页?", "打开网页", null, "取消", () -> {
            MyActivity.pendingUrl = url;
            activity.recreate();
            return Unit.INSTANCE;
        }, null, null);
        return Unit.INSTANCE;
    }
}
