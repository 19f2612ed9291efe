/*
 * Sets up MyActivity from its handler, so the work runs on the handler's looper. The
 * recommendation bytes arrive on the fetch callback's thread, which only posts them back as
 * message 2's obj, so they are parsed into views on that looper. The subscription list is a
 * ChapterListTask, kept in task and driven by scrolling the mys view.
 */
package app.comic.reader.manga.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import app.api.MangaApi;
import app.comic.web.panel.task.ChapterListTask;
import app.manga.core.activity.TabOwner;
import kotlin.Unit;
import kotlin.text.Charsets;
import top.quadenia.dmzj.activity.MainActivity;
import top.quadenia.dmzj.activity.MyActivity;
import top.quadenia.dmzjweb.R;
import unnamed.MenuClickListener;
import unnamed.TabClickListener;

/**
 * MyActivity's handler. Message 1 (at onCreate) joins the menu and the cards to their listeners,
 * fetches the recommendation and starts the comic list; message 2 brings the recommendation JSON
 * back to the UI thread.
 */
public final class ActivityHandler extends Handler {
    public final MyActivity activity;
    /**
     * Set by message 1 and null until then.
     */
    public ChapterListTask task;

    public ActivityHandler(MyActivity activity, Looper looper) {
        super(looper);
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                // Menu views in the order of MenuClickListener's kinds 0 to 7
                int[] menu = {R.id.mdl, R.id.mrec, R.id.mhis, R.id.mlat, R.id.mmark, R.id.minfo, R.id.mback, R.id.mmenu};
                for (int i = 0; i < menu.length; i++) {
                    activity.findCachedViewById(menu[i]).setOnClickListener(new MenuClickListener(i, activity));
                }
                // The cards get kinds 0 to 2 by position; mtop below uses kind 3 with the activity
                // itself.
                TabOwner owner = new TabOwner(this);
                int[] cards = {R.id.rc1, R.id.rc2, R.id.rc3};
                for (int i = 0; i < cards.length; i++) {
                    activity.findCachedViewById(cards[i]).setOnClickListener(new TabClickListener(i, owner));
                    activity.setSquareHeight(activity.findCachedViewById(cards[i]).findViewById(R.id.imic));
                }
                activity.findCachedViewById(R.id.mtop).setOnClickListener(new TabClickListener(3, activity));
                int uid = MainActivity.getWebState().getUid();
                MangaApi.INSTANCE.fetchAsync(MangaApi.INSTANCE.interfaceApiUrl("recommend", "uid=" + uid), bytes -> {
                    obtainMessage(2, bytes).sendToTarget();
                    return Unit.INSTANCE;
                });
                // The url ends at page=, so the task's page number completes it, starting with
                // page 0.
                task = new ChapterListTask(activity, MangaApi.INSTANCE.apiUrl("UCenter/subscribe", "uid=" + uid + "&page="), true);
                activity.findCachedViewById(R.id.mys).setOnScrollChangeListener(task);
                task.load();
                return;
            }
            case 2: {
                // msg.obj holds the bytes posted by the fetch callback above; they are read as
                // UTF-8 JSON, starting at level 0.
                activity.parseDataLevel(new JsonReader(new InputStreamReader(new ByteArrayInputStream((byte[]) msg.obj), Charsets.UTF_8)), 0);
                return;
            }
            default:
                // Any other code falls to Handler's empty default.
                super.handleMessage(msg);
        }
    }
}
