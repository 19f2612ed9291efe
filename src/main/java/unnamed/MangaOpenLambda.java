package unnamed;

import android.view.View;

import app.manga.core.activity.ChapterHolder;
import app.api.ViewerLauncher;
import app.manga.core.ui.template.ComicPage;
import app.manga.core.web.WebState;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import top.quadenia.dmzj.activity.MainActivity;
import top.quadenia.dmzj.activity.ViewMangaActivity;
import top.quadenia.dmzj.ui.view.ChapterToggleButton;
import top.quadenia.dmzj.ui.view.MangaCardView;
import top.quadenia.dmzjweb.R;

/**
 * Kind 0 expects a ChapterHolder owner and an item View; kind 1 expects a ComicPage owner and a
 * MangaCardView.
 */
public final
class MangaOpenLambda extends Lambda<Unit> implements Function0<Unit> {
    public final int kind;
    public final Object owner;
    public final Object view;

    @Override
    public final Unit invoke() {
        WebState webState;
        switch(this.kind) {
            case 0:
                webState = MainActivity.getWebState();
                View itemView = (View) this.view;
                ChapterToggleButton toggleButton = (ChapterToggleButton) itemView.findViewById(R.id.tbtn);
                // The chapter title is stored before the viewer is opened.
                webState.putChapterTitle(toggleButton.getChapterName().toString());
                ViewMangaActivity.Launcher launcher = ViewMangaActivity.launcher;
                ChapterHolder chapterHolder = (ChapterHolder) this.owner;
                // Built as home + "/view/" + comic id + "/" + chapter tag + ".html"; id 123 and
                // tag 456 give "<home>/view/123/456.html".
                String url = MainActivity.getWebState().getHomeUrl() + "/view/" + MainActivity.getWebState().getComicId() + "/" + ((ChapterHolder) this.owner).holder.chapterTag + ".html";
                // Both the local file and the web URL are passed, in "zipFirst" mode.
                ViewMangaActivity.Launcher.open(launcher, chapterHolder.holder.dlActivity, chapterHolder.file, "zipFirst", null, url, null, 32);

                return Unit.INSTANCE;
            case 1:
                ViewerLauncher.open(ViewerLauncher.INSTANCE, (ComicPage) this.owner, ((MangaCardView) this.view).getComicId(), ((MangaCardView) this.view).getName(), false, false, 24);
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
