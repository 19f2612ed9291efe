package top.quadenia.dmzj.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.api.MangaApi;
import app.comic.reader.web.view.ComicView;
import app.fetch.ComicParser;
import app.fetch.PropertiesStore;
import app.manga.handler.MangaViewHandler;
import app.util.TaskRunner;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import top.quadenia.dmzj.data.ChapterStructure;
import top.quadenia.dmzj.ui.view.ScaleImageView;
import top.quadenia.dmzjweb.R;
import unnamed.ResponseHandler;
import unnamed.ViewMangaLambda;

/**
 * The chapter viewer: the pages of one chapter, pagesPerLoad at a time, from a downloaded zip or
 * from the web, driven by a MangaViewHandler.
 */
public final class ViewMangaActivity extends ComicView {
    public static WeakReference<ViewMangaActivity> viewManga;
    // 1-based page being read; startPage, when set before the launch, is the page to open at
    public static int currentPage;
    public static int startPage;
    // Downloaded chapters are unpacked under this folder
    public static File baseDir;
    public static final Launcher launcher = new Launcher();
    public int pageOffset;
    public int pagesPerLoad = 20;
    public boolean commentPageEnabled = true;
    public ScaleImageView[] scaleImageViews;
    public float infoCardOffset;
    public MangaViewHandler handler;
    public View commentPage;
    // Page sources: unpacked files or URLs
    public String[] pages;
    public int comicId;
    public int chapterId;
    public String chapterName;
    public String comicName;

    public ViewMangaActivity() {
        super(R.layout.activity_view_manga, true, ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewManga = new WeakReference<>(this);
        if (baseDir == null) baseDir = getCacheDir();
        handler = new MangaViewHandler(this, Looper.getMainLooper());
        // The info card starts out of sight; a tap on a page brings it back
        infoCardOffset = -48 * getResources().getDisplayMetrics().density;
        findViewById(R.id.infcard).setTranslationY(infoCardOffset);
        LinearLayout list = findViewById(R.id.psivl);
        scaleImageViews = new ScaleImageView[pagesPerLoad];
        for (int i = 0; i < pagesPerLoad; i++) {
            scaleImageViews[i] = new ScaleImageView(this, null);
            scaleImageViews[i].setOnClickListener(v -> {
                handler.sendEmptyMessage(22);
                handler.sendEmptyMessage(3);
            });
            list.addView(scaleImageViews[i]);
        }
        ((ScrollView) findViewById(R.id.psv)).setOnScrollChangeListener((v, x, y, oldX, oldY) -> {
            handler.sendEmptyMessage(1);
            // Only shown pages count; on the comment page the chapter's last page is read
            int page = pageOffset + 1;
            for (ScaleImageView view : scaleImageViews) if (view.getVisibility() == View.VISIBLE && view.getHeight() > 0 && view.getBottom() <= y) page++;
            page = Math.min(page, pages.length);
            if (page != currentPage) {
                currentPage = page;
                saveProgress();
            }
            // At the end of a batch the next one loads (the comment page counts as the last page), at
            // the top of a later batch the one before it, unless one is loading
            if (!v.canScrollVertically(1) && !handler.getUnzipDialog().isShowing() && pageOffset + pagesPerLoad < pageCount()) {
                pageOffset += pagesPerLoad;
                handler.sendEmptyMessage(10);
            } else if (!v.canScrollVertically(-1) && !handler.getUnzipDialog().isShowing() && pageOffset > 0) {
                pageOffset -= pagesPerLoad;
                handler.obtainMessage(9, pageOffset, 0).sendToTarget();
            }
        });
        // <home>/view/<comic>/<chapter>.html; without a url the comic is the bridge's
        String url = getIntent().getStringExtra("url");
        String tag = getIntent().getStringExtra("chapterTag");
        String[] parts = url != null ? url.substring(0, url.length() - 5).split("/") : null;
        comicId = parts != null ? Integer.parseInt(parts[parts.length - 2]) : MainActivity.getWebState().currentComicId();
        chapterId = Integer.parseInt(tag != null ? tag : parts[parts.length - 1]);
        currentPage = startPage > 0 ? startPage : 1;
        startPage = 0;
        // "从网络加载" of an earlier viewer held for that viewer only
        MainActivity.enabled = true;
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.sendEmptyMessage(22);
    }

    // Loads the chapter again: the zip for "Dl", and for "zipFirst" when it exists, while
    // MainActivity.enabled; else the web
    public void refresh() {
        handler.sendEmptyMessage(7);
        File file = (File) getIntent().getSerializableExtra("file");
        String mode = getIntent().getStringExtra("mode");
        if (("Dl".equals(mode) || "zipFirst".equals(mode) && file.exists()) && MainActivity.enabled) {
            TaskRunner.execute(() -> {
                try {
                    showPages(unzip(file), file.getName().replace(".zip", ""), file.getParentFile().getName());
                } catch (Exception e) {
                    e.printStackTrace();
                    failed();
                }
            });
            return;
        }
        MangaApi.INSTANCE.fetchChapterPages(chapterId, comicId, new ResponseHandler(0, (Function1<byte[], Unit>) bytes -> {
            try {
                ChapterStructure chapter = bytes != null ? ComicParser.parseChapter(ComicParser.unpackBlocks(bytes)) : null;
                // An answer that can't be decrypted falls back to the chapter JSON
                if (chapter == null || chapter.page_url == null)
                    chapter = new Gson().fromJson(MangaApi.INSTANCE.fetchChapterJson(comicId, chapterId), ChapterStructure.class);
                showPages(chapter.page_url, chapter.title, MainActivity.getWebState().getComicName());
            } catch (Exception e) {
                e.printStackTrace();
                failed();
            }
            return Unit.INSTANCE;
        }));
    }

    // Unpacks the zip under baseDir and gives its pages in page-number order
    private String[] unzip(File file) throws Exception {
        File dir = new File(baseDir, comicId + "/" + chapterId);
        dir.mkdirs();
        ArrayList<String> files = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(file))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File out = new File(dir, new File(entry.getName()).getName());
                try (OutputStream stream = new FileOutputStream(out)) {
                    in.transferTo(stream);
                }
                files.add(out.getPath());
            }
        }
        files.sort(Comparator.comparingInt(p -> Integer.parseInt(new File(p).getName().replaceAll("\\D", ""))));
        return files.toArray(new String[0]);
    }

    // Called on a background thread; the handler opens the batch holding currentPage
    private void showPages(String[] pages, String name, String comic) {
        if (pages.length == 0) throw new IllegalStateException("no pages");
        this.pages = pages;
        chapterName = name;
        comicName = comic;
        // A start page beyond the chapter (one meant for another chapter) opens it at its first page
        if (currentPage > pages.length) currentPage = 1;
        pageOffset = (currentPage - 1) / pagesPerLoad * pagesPerLoad;
        handler.sendEmptyMessage(14);
    }

    private void failed() {
        handler.sendEmptyMessage(15);
        showDialog("加载失败", "无法加载本章", "重试", "从网络加载", "关闭",
                new ViewMangaLambda(0, this), new ViewMangaLambda(1, this), new ViewMangaLambda(2, this));
    }

    // The page being read, for the main screen's progress prompt and the history
    private void saveProgress() {
        PropertiesStore store = new PropertiesStore(new File(getFilesDir(), "progress/" + comicId + ".properties"));
        store.write("chapterId", String.valueOf(chapterId), "page", String.valueOf(currentPage),
                "name", String.valueOf(chapterName), "comic", String.valueOf(comicName));
    }

    // The comment page counts as the last page
    public int pageCount() {
        return pages == null ? 0 : pages.length + (commentPageEnabled ? 1 : 0);
    }

    // The comment page of an earlier batch goes; message 6 adds it again to a last batch
    public void afterPagesQueued() {
        ((LinearLayout) findViewById(R.id.psivl)).removeView(commentPage);
        findViewById(R.id.psv).scrollTo(0, 0);
    }

    public void loadImage(ScaleImageView view, int page, int flag) {
        view.setVisibility(View.VISIBLE);
        String source = pages[page];
        Glide.with(this).load(source.startsWith("http") ? new GlideUrl(source, MangaApi.INSTANCE.getRefererHeaders()) : new File(source)).into(view);
        // Flag 1 (the batch's second-to-last page) or a batch's only page marks the batch as
        // queued: the loading dialog goes
        if (flag == 1 || page == pageOffset && page == pages.length - 1) handler.sendEmptyMessage(13);
    }

    public void initCommentPage() {
        ((TextView) commentPage.findViewById(R.id.pct)).setText(chapterName + " 完");
    }

    public void onLoadingHidden() {
        saveProgress();
        handler.sendEmptyMessage(22);
        handler.sendEmptyMessage(2);
    }

    public static final class Launcher {
        public void open(Context context, File file, String mode, String chapterTag, String url) {
            context.startActivity(new Intent(context, ViewMangaActivity.class).putExtra("file", file)
                    .putExtra("mode", mode).putExtra("chapterTag", chapterTag).putExtra("url", url));
        }
    }
}
