/*
 * Builds one toggle button for each chapter the bridge holds, with group titles placed before
 * their first chapters, and colours each button by whether that chapter's zip already exists.
 * Ticks are written to a per-comic properties store as soon as they change, so a selection
 * survives reopening the screen. download fetches the ticked chapters' zips on TaskRunner, then
 * returns to the UI thread to untick those whose zip now exists. download and subscribe both do
 * their network work off the UI thread and post the result back with runOnUiThread.
 */
package top.quadenia.dmzj.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.api.MangaApi;
import app.comic.reader.web.view.ComicView;
import app.fetch.FetchTask;
import app.fetch.PropertiesStore;
import app.manga.core.activity.ChapterHolder;
import app.manga.core.activity.DlHolder;
import app.util.TaskRunner;
import app.util.collections.ObjectRef;
import app.web.bridge.ComicJsBridge;
import kotlin.io.FilesKt;
import top.quadenia.dmzj.data.ChapterListItem;
import top.quadenia.dmzj.data.ComicStructure;
import top.quadenia.dmzj.ui.view.ChapterToggleButton;
import top.quadenia.dmzjweb.R;
import unnamed.ChapterClickListener;
import unnamed.MangaOpenLambda;

/**
 * Chapter list of the bridge's comic: ticked chapters are download marks and go to the zip
 * download; a downloaded chapter opens in the viewer.
 */
public final class DlActivity extends ComicView {
    /**
     * Set when download starts and cleared only after its results have been applied on the UI
     * thread.
     */
    public boolean loading;
    /**
     * Ticked chapters counted in onCreate, lowered by one for each tick download clears; shown
     * after the total in tdwn.
     */
    public int count;
    /**
     * View id to view, filled lazily by findCachedViewById.
     */
    public HashMap viewCache;
    /**
     * Chapter id to "comic/title" while the chapter is marked, or "null" once unmarked.
     */
    public PropertiesStore marks;

    public DlActivity() {
        super(R.layout.activity_dl, false, ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    // The number of chapters the bridge holds for the comic
    public int getTotalCount() { return MainActivity.getWebState().getChapterItems().length; }

    @Override
    public View findCachedViewById(int id) {
        // Created on the first lookup.
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View) viewCache.get(id);
        // A missing view is stored as null, so get cannot tell it from an absent key and it is
        // looked up again on the next call.
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ComicJsBridge webState = MainActivity.getWebState();
        final String comicName = webState.getComicName();
        setTitle(comicName);
        // One marks file per comic id, for example marks/42.properties, so chapters of different
        // comics never share keys.
        this.marks = new PropertiesStore(new File(getFilesDir(), "marks/" + webState.currentComicId() + ".properties"));
        LinearLayout ldl = (LinearLayout) findCachedViewById(R.id.ldl);
        ComicStructure comic = webState.getComic();
        for (final ChapterListItem item : webState.getChapterItems()) {
            // A group's title goes before its first chapter; an empty group has none
            for (ComicStructure.Chapters group : comic.chapters) {
                // Matching is by the group's first chapter id, and this inner loop runs for every
                // chapter, so n chapters and g groups cost n×g checks.
                if (group.data.length > 0 && group.data[0].chapter_id == item.id) {
                    TextView groupTitle = new TextView(this);
                    groupTitle.setText(group.title);
                    ldl.addView(groupTitle);
                }
            }
            final ChapterToggleButton tbtn = (ChapterToggleButton) getLayoutInflater().inflate(R.layout.item_dl, ldl, false);
            tbtn.setTag(item);
            tbtn.setChapterName(item.title);
            // The zip's existence alone decides the state: a downloaded chapter gets the checked
            // background and is never pre-ticked or counted.
            File zip = MangaApi.INSTANCE.getChapterZipFile(getExternalFilesDir(""), comicName, item.title);
            if (zip.exists()) {
                tbtn.setBackgroundResource(R.drawable.rndbg_checked);
            } else {
                tbtn.setBackgroundResource(R.drawable.toggle_button);
                // A chapter marked before and not downloaded yet is still selected
                if (!marks.read(String.valueOf(item.id)).equals("null")) {
                    // This happens before the listener below is attached, so restoring a tick
                    // neither rewrites the mark nor moves the bridge's chapter.
                    tbtn.setChecked(true);
                    this.count++;
                }
            }
            // The holder is keyed by the chapter id as a string, the same key the marks store
            // uses.
            final DlHolder holder = new DlHolder(this, String.valueOf(item.id));
            tbtn.setOnClickListener(new ChapterClickListener(0, holder, zip));
            tbtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    // The clicked chapter becomes the bridge's, so saveChapterTitle keys its title right;
                    // a downloaded chapter keeps its mark, which tells the downloads screen its comic's id
                    webState.setChapterId(item.id);
                    // For example, unticking a chapter with no zip writes "null", while unticking
                    // it after its zip exists keeps "comic/title".
                    DlActivity.this.marks.write(String.valueOf(item.id), isChecked || zip.exists() ? comicName + "/" + item.title : "null");
                }
            });
            final ChapterHolder chapterHolder = new ChapterHolder(holder, zip);
            tbtn.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public final boolean onLongClick(View view) {
                    webState.setChapterId(item.id);
                    new MangaOpenLambda(0, chapterHolder, view).invoke();
                    // Returning true consumes the press, so no click follows the long press.
                    return true;
                }
            });
            ldl.addView(tbtn);
        }
        ((TextView) findCachedViewById(R.id.tdwn)).setText(getTotalCount() + "/" + this.count);
        // Opened from the history: the saved chapter is offered as in the web page
        if (getIntent().getBooleanExtra("progressFromWeb", false)) {
            webState.checkSavedProgress(this);
        }
        findCachedViewById(R.id.bdwn).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // comicName is the one read in onCreate; download builds every zip path from it.
                DlActivity.this.download(comicName);
            }
        });
        findCachedViewById(R.id.bsub).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // true adds the subscription.
                DlActivity.this.subscribe(true);
            }
        });
        findCachedViewById(R.id.bcsub).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // false cancels it.
                DlActivity.this.subscribe(false);
            }
        });
    }

    // Saves the zip of every ticked chapter, then the downloaded ones open instead of selecting
    public final void download(final String comicName) {
        // Buttons are gathered here on the UI thread before the task starts, since views are only
        // read there.
        final ArrayList<ChapterToggleButton> selected = new ArrayList<>();
        LinearLayout ldl = (LinearLayout) findCachedViewById(R.id.ldl);
        // Group title TextViews share this layout with the buttons, hence the instanceof test.
        for (int i = 0; i < ldl.getChildCount(); i++) {
            View child = ldl.getChildAt(i);
            if (child instanceof ChapterToggleButton && ((ChapterToggleButton) child).isChecked()) {
                selected.add((ChapterToggleButton) child);
            }
        }
        this.loading = true;
        // Read once and used by both the writing loop and the UI pass, so both resolve the same
        // zip paths.
        final File dir = getExternalFilesDir("");
        TaskRunner.execute(new Runnable() {
            @Override
            public final void run() {
                ComicJsBridge webState = MainActivity.getWebState();
                for (ChapterToggleButton tbtn : selected) {
                    ChapterListItem item = (ChapterListItem) tbtn.getTag();
                    // getImageZipUrl reads the bridge's chapter
                    webState.setChapterId(item.id);
                    // A null answer writes nothing, so that chapter keeps its tick and its place
                    // in count on the UI pass.
                    byte[] data = new FetchTask(MangaApi.INSTANCE.getImageZipUrl(), new ObjectRef(), "https://www.dmzj.com").call();
                    if (data != null) {
                        File zip = MangaApi.INSTANCE.getChapterZipFile(dir, comicName, item.title);
                        // Creates the comic's folder on its first download.
                        zip.getParentFile().mkdirs();
                        FilesKt.writeBytes(zip, data);
                    }
                }
                // Posted once after every selected chapter has been tried, so the buttons and tdwn
                // update together.
                DlActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        for (ChapterToggleButton tbtn : selected) {
                            ChapterListItem item = (ChapterListItem) tbtn.getTag();
                            // Existence is checked instead of a success flag, so a zip left by an
                            // earlier download also counts.
                            if (MangaApi.INSTANCE.getChapterZipFile(dir, comicName, item.title).exists()) {
                                tbtn.setBackgroundResource(R.drawable.rndbg_checked);
                                if (tbtn.isChecked()) {
                                    // Unticking fires the listener, which keeps the mark because
                                    // the zip now exists; for example, with 10 chapters, 3 ticked
                                    // and 2 fetched, count goes from 3 to 1 and tdwn reads "10/1".
                                    tbtn.setChecked(false);
                                    DlActivity.this.count--;
                                }
                            }
                        }
                        ((TextView) findCachedViewById(R.id.tdwn)).setText(getTotalCount() + "/" + DlActivity.this.count);
                        DlActivity.this.loading = false;
                    }
                });
            }
        });
    }

    // Adds or cancels the comic's subscription for the bridge's user and shows the answer's msg
    public final void subscribe(final boolean add) {
        final ComicJsBridge webState = MainActivity.getWebState();
        TaskRunner.execute(new Runnable() {
            @Override
            public final void run() {
                // The uid and comic id are read from the bridge when the task runs, not when the
                // button was clicked.
                byte[] answer = add ? MangaApi.INSTANCE.addSubscription(webState.getUid(), webState.currentComicId())
                        : MangaApi.INSTANCE.cancelSubscribe(webState.getUid(), webState.currentComicId());
                String msg;
                // A null answer, text that is not JSON, or a missing msg key all end in the catch,
                // which shows 网络错误.
                try {
                    msg = new JSONObject(new String(answer, "UTF-8")).getString("msg");
                } catch (Exception e) {
                    e.printStackTrace();
                    msg = "网络错误";
                }
                // Copied to a final local so the UI runnable can capture it.
                final String text = msg;
                DlActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        Toast.makeText(DlActivity.this, text, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}
