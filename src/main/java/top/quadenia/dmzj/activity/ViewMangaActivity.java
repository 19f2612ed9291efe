package top.quadenia.dmzj.activity;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.lang.ref.WeakReference;

import app.comic.reader.web.view.ComicView;
import app.manga.handler.MangaViewHandler;
import top.quadenia.dmzj.ui.view.ScaleImageView;
import top.quadenia.dmzjweb.R;

// SKELETON
public final class ViewMangaActivity extends ComicView {
    public static WeakReference<ViewMangaActivity> viewManga;
    public static int currentPage;
    public static int startPage;
    public static File baseDir;
    public static final Launcher launcher = new Launcher();
    public int pageOffset;
    public int pagesPerLoad = 20;
    public boolean commentPageEnabled = true;
    public ScaleImageView[] scaleImageViews;
    public float infoCardOffset;
    public MangaViewHandler handler;
    public View commentPage;

    public ViewMangaActivity() {
        super(R.layout.activity_view_manga, true, 2);
    }

    public int pageCount() { return 0; }
    public void afterPagesQueued() { }
    public void loadImage(ScaleImageView view, int page, int flag) { }
    public void initCommentPage() { }
    public void onLoadingHidden() { }
    public void refresh() { }

    public static final class Launcher {
        public void open(Context context, File file, String mode, String chapterTag, String url) { }
    }
}
