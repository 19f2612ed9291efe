/*
 * Opens a manga from two places. Kind 0 stores the chapter title from the item's toggle button in
 * the web bridge, builds the chapter page URL and launches the viewer with the holder's local file
 * and the zipFirst mode. Kind 1 opens a card's comic through ViewerLauncher. Other kinds throw a
 * NullPointerException.
 */
package unnamed;

import android.view.View;

import app.manga.core.activity.ChapterHolder;
import app.api.ViewerLauncher;
import app.comic.reader.web.view.BaseActivity;
import app.web.bridge.ComicJsBridge;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import top.quadenia.dmzj.activity.MainActivity;
import top.quadenia.dmzj.activity.ViewMangaActivity;
import top.quadenia.dmzj.ui.view.ChapterToggleButton;
import top.quadenia.dmzj.ui.view.MangaCardView;
import top.quadenia.dmzjweb.R;

/**
 * Kind 0 expects a ChapterHolder owner and an item View; kind 1 expects a BaseActivity owner and a
 * MangaCardView.
 */
public final
class MangaOpenLambda extends Lambda<Unit> implements Function0<Unit> {
    public final int kind;
    public final Object owner;
    public final Object view;

    @Override
    public final Unit invoke() {
        ComicJsBridge webState;
        switch(this.kind) {
            case 0:
                webState = MainActivity.getWebState();
                View itemView = (View) this.view;
                ChapterToggleButton toggleButton = (ChapterToggleButton) itemView.findViewById(R.id.tbtn);
                webState.saveChapterTitle(toggleButton.getChapterName().toString());
                ViewMangaActivity.Launcher launcher = ViewMangaActivity.launcher;
                ChapterHolder chapterHolder = (ChapterHolder) this.owner;
                // The URL is the home URL, then /view/, the comic id, a slash, the chapter tag and
                // .html; comic id 42 with tag 7 ends in /view/42/7.html. The comic id comes from
                // the bridge, not from the holder.
                String url = MainActivity.getWebState().getHomeUrl() + "/view/" + MainActivity.getWebState().currentComicId() + "/" + ((ChapterHolder) this.owner).holder.chapterTag + ".html";
                launcher.open(chapterHolder.holder.dlActivity, chapterHolder.file, "zipFirst", null, url);

                return Unit.INSTANCE;
            case 1:
                // Both flags are false here, while the history screen's kind 1 passes true as the
                // last flag.
                ViewerLauncher.INSTANCE.open((BaseActivity) this.owner, ((MangaCardView) this.view).getComicId(), ((MangaCardView) this.view).getName(), false, false);
                return Unit.INSTANCE;
            default:
                throw null;
        }
    }


    public MangaOpenLambda(int kind, Object owner, Object view) {
        super(0);
        this.kind = kind;
        this.owner = owner;
        this.view = view;
    }
}
