package app.comic.reader.web.view;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import app.comic.web.panel.task.ChapterListTask;
import app.manga.core.ui.template.LibraryRef;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import top.quadenia.dmzj.activity.MainActivity;
import top.quadenia.dmzj.ui.view.MangaCardView;
import top.quadenia.dmzjweb.R;
import unnamed.DispatchLambda;
import unnamed.TabClickListener;

/**
 * The list screens' template: a title bar with back, a size/info line, a row of tab buttons (kind
 * 0), and the cards in ltbtn. Kind 0 lists page through the API, the others list local files in
 * refresh().
 */
public abstract class BaseActivity extends ComicView {
    public final String title;
    public final int kind;
    public boolean refreshing;
    public ChapterListTask task;

    public BaseActivity(String title, int kind) {
        super(R.layout.activity_list, false, ActivityInfo.SCREEN_ORIENTATION_USER);
        this.title = title;
        this.kind = kind;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findCachedViewById(R.id.ltitle)).setText(title);
        findCachedViewById(R.id.lback).setOnClickListener(new TabClickListener(4, this));
        findCachedViewById(R.id.ltabs).setVisibility(kind == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        LibraryRef ref = new LibraryRef(this);
        new DispatchLambda(10, ref).invoke();
        refresh();
        new DispatchLambda(11, ref).invoke();
    }

    // Local lists fill their cards here, each time the screen shows
    protected void refresh() { }

    public TextView info() {
        return (TextView) findCachedViewById(R.id.linfo);
    }

    public LinearLayout cards() {
        return (LinearLayout) findCachedViewById(R.id.ltbtn);
    }

    public void addTab(String text, Function0<Unit> onClick) {
        Button tab = new Button(this);
        tab.setText(text);
        tab.setOnClickListener(new TabClickListener(5, onClick));
        ((LinearLayout) findCachedViewById(R.id.ltabs)).addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }

    // Drops the cards and the task in progress, then lists url's pages from page 0
    public void load(String url) {
        if (task != null) task.cancelled = true;
        cards().removeAllViews();
        task = new ChapterListTask(this, url, true);
        findCachedViewById(R.id.mys).setOnScrollChangeListener(task);
        task.load();
    }

    public MangaCardView addCard(String name, int comicId, String append) {
        View surface = LayoutInflater.from(this).inflate(R.layout.card_surface, cards(), false);
        MangaCardView card = surface.findViewById(R.id.cic);
        card.setName(name);
        card.setComicId(comicId);
        card.setAppend(append);
        card.setIndex(cards().getChildCount());
        cards().addView(surface);
        return card;
    }

    // A list card opens its comic's chapter list once the comic is loaded
    @Override
    public void openCard(MangaCardView card) {
        MainActivity.getWebState().openComic(card.getName(), card.getComicId(), false, new DispatchLambda(14, this), null);
    }

    public static long getDirSize(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return dir.length();
        long size = 0;
        for (File file : files) size += getDirSize(file);
        return size;
    }

    public static void removeFile(File file) {
        File[] files = file.listFiles();
        if (files != null) for (File f : files) removeFile(f);
        file.delete();
    }

    public static void setRefreshing(BaseActivity activity, boolean refreshing) {
        activity.refreshing = refreshing;
    }
}
