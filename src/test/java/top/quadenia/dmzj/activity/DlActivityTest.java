/*
 * Robolectric tests of the chapter download screen, opened the way the app opens it. Each test
 * sets up MainActivity, waits for RsaKeys, gets the DlActivity intent from ViewerLauncher, builds
 * that activity and presses its chapter, download or subscribe buttons. State passes between the
 * screen and the checks through the bridge from MainActivity.getWebState(), properties files under
 * marks and progress in the files directory, and chapter zips under the external files directory.
 * The tdwn text reads as the number of chapters over the number selected.
 */
package top.quadenia.dmzj.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import app.api.MangaApi;
import app.api.ViewerLauncher;
import app.fetch.FetchTask;
import app.fetch.PropertiesStore;
import app.fetch.RsaKeys;
import app.util.collections.ObjectRef;
import app.web.bridge.ComicJsBridge;
import top.quadenia.dmzj.data.ChapterListItem;
import top.quadenia.dmzj.ui.view.ChapterToggleButton;
import top.quadenia.dmzjweb.R;

@RunWith(RobolectricTestRunner.class)
public class DlActivityTest {
    MainActivity main;
    ComicJsBridge bridge;

    /**
     * Up to 100 checks, 100 ms apart, idling the main looper between them. Unlike a plain sleep
     * loop, posted callbacks get to run, and the test fails if the condition never holds.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        boolean ok = false;
        for (int i = 0; i < 100 && !(ok = done.call()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(ok);
    }

    @Before
    public void setUp() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = MainActivity.getWebState();
        waitFor(() -> RsaKeys.privateKey != null);
    }

    // The comic opens as the app opens it: ViewerLauncher, then the DlActivity it starts
    Intent open(int id, String name) throws Exception {
        ViewerLauncher.INSTANCE.open(main, id, name, false, false);
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(DlActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    static DlActivity build(Intent intent) {
        return Robolectric.buildActivity(DlActivity.class, intent).setup().get();
    }

    /**
     * Only ChapterToggleButton children are collected, and group title views are skipped, so an
     * index here counts chapters, not rows of the list.
     */
    static List<ChapterToggleButton> buttons(DlActivity dl) {
        List<ChapterToggleButton> list = new ArrayList<>();
        ViewGroup ldl = dl.findViewById(R.id.ldl);
        for (int i = 0; i < ldl.getChildCount(); i++)
            if (ldl.getChildAt(i) instanceof ChapterToggleButton) list.add((ChapterToggleButton) ldl.getChildAt(i));
        return list;
    }

    static String tdwn(DlActivity dl) { return ((TextView) dl.findViewById(R.id.tdwn)).getText().toString(); }

    /**
     * Every chapter zip these tests touch belongs to 海边的猫, and its path comes from the same
     * MangaApi method the app uses.
     */
    static File zip(Activity a, String chapter) { return MangaApi.INSTANCE.getChapterZipFile(a.getExternalFilesDir(""), "海边的猫", chapter); }

    @Test
    public void opensChaptersInGroups() throws Exception {
        Intent intent = open(102, "海边的猫");
        DlActivity dl = build(intent);
        assertEquals("海边的猫", dl.getTitle().toString());
        assertEquals(5, ((ViewGroup) dl.findViewById(R.id.ldl)).getChildCount()); // two group titles
        List<ChapterToggleButton> b = buttons(dl);
        assertEquals("番外 夏日", b.get(2).getChapterName().toString());
        assertEquals("番外 夏日", b.get(2).getText().toString());
        // Three chapters, none selected.
        assertEquals("3/0", tdwn(dl));
        // From the history: the saved chapter is offered and, confirmed, becomes the bridge's chapter
        PropertiesStore progress = new PropertiesStore(new File(main.getFilesDir(), "progress/102.properties"));
        progress.write("chapterId", "1022");
        progress.write("page", "3");
        progress.write("name", "第2话");
        build(intent.putExtra("callFrom", "me").putExtra("progressFromWeb", true));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1022, bridge.getChapterId());
    }

    @Test
    public void emptyGroupIsSkipped() throws Exception {
        // Comic 106 has one group with no chapters, and that group gets no title row.
        DlActivity dl = build(open(106, "四季小品"));
        ViewGroup ldl = dl.findViewById(R.id.ldl);
        assertEquals(3, ldl.getChildCount()); // the other group's title and its chapters
        assertEquals("连载", ((TextView) ldl.getChildAt(0)).getText().toString());
        assertEquals("2/0", tdwn(dl));
    }

    @Test
    public void tickWritesMarkUntickClearsIt() throws Exception {
        DlActivity dl = build(open(102, "海边的猫"));
        buttons(dl).get(1).performClick();
        assertEquals("3/1", tdwn(dl));
        // A tick stores the comic and chapter path under the chapter id in marks/102.properties.
        // After the untick, read returns the text null.
        assertEquals("海边的猫/第2话", new PropertiesStore(new File(dl.getFilesDir(), "marks/102.properties")).read("1022"));
        // A second DlActivity built from an empty intent shows the same chapter ticked.
        assertTrue(buttons(build(new Intent())).get(1).isChecked()); // still selected when opened again
        buttons(dl).get(1).performClick();
        assertEquals("3/0", tdwn(dl));
        assertEquals("null", new PropertiesStore(new File(dl.getFilesDir(), "marks/102.properties")).read("1022"));
    }

    @Test
    public void downloadSavesSelectedZips() throws Exception {
        DlActivity dl = build(open(102, "海边的猫"));
        buttons(dl).get(0).performClick();
        buttons(dl).get(2).performClick();
        // The download sets loading at once and clears it when finished. Ticked chapters become
        // zips of 4 and 3 entries, the unticked one gets no file, and the ticks are cleared.
        dl.findViewById(R.id.bdwn).performClick();
        assertTrue(dl.loading);
        waitFor(() -> !dl.loading);
        assertEquals(4, new ZipFile(zip(dl, "第1话")).size());
        assertEquals(3, new ZipFile(zip(dl, "番外 夏日")).size());
        assertFalse(zip(dl, "第2话").exists());
        assertEquals("3/0", tdwn(dl));
        assertFalse(buttons(dl).get(2).isChecked());
        // the downloads screen finds the comic's id through the kept marks
        assertEquals(102, MyDlMarkActivity.comicIdOf(dl, "海边的猫"));
    }

    @Test
    public void downloadedChapterOpens() throws Exception {
        Intent intent = open(102, "海边的猫");
        zip(main, "第2话").getParentFile().mkdirs();
        // An existing zip file, even an empty one, counts as downloaded, so the click below opens
        // the chapter instead of selecting it.
        zip(main, "第2话").createNewFile();
        DlActivity dl = build(intent);
        ChapterToggleButton b = buttons(dl).get(1);
        b.performClick(); // opens in "Dl" mode: no selection
        assertFalse(b.isChecked());
        assertEquals("3/0", tdwn(dl));
        assertEquals(1022, bridge.getChapterId());
        assertEquals("第2话", bridge.getChapterTitle());
        assertEquals("Dl", shadowOf(dl).getNextStartedActivity().getStringExtra("mode"));
        buttons(dl).get(2).performLongClick(); // "zipFirst" with the web URL
        assertEquals(bridge.getHomeUrl() + "/view/102/1023.html", shadowOf(dl).getNextStartedActivity().getStringExtra("url"));
        assertEquals(1023, bridge.getChapterId());
        assertEquals("番外 夏日", bridge.getChapterTitle());
    }

    @Test
    public void clickWhileLoadingOnlySelects() throws Exception {
        Intent intent = open(102, "海边的猫");
        zip(main, "第1话").getParentFile().mkdirs();
        zip(main, "第1话").createNewFile();
        DlActivity dl = build(intent);
        // While loading is set, a click only selects, even though this chapter's zip already
        // exists.
        dl.loading = true;
        buttons(dl).get(0).performClick();
        assertTrue(buttons(dl).get(0).isChecked());
        assertEquals("3/1", tdwn(dl));
    }

    @Test
    public void failedDownloadLeavesNoZip() throws Exception {
        Intent intent = open(102, "海边的猫");
        // The chapter items are replaced with the single item 1029. Its download leaves no zip,
        // and the chapter stays ticked.
        bridge.setChapterItems(new ChapterListItem[] {new ChapterListItem(1029, "第9话")});
        DlActivity dl = build(intent);
        buttons(dl).get(0).performClick();
        dl.findViewById(R.id.bdwn).performClick();
        waitFor(() -> !dl.loading);
        assertFalse(zip(dl, "第9话").exists());
        assertTrue(buttons(dl).get(0).isChecked());
        assertEquals("1/1", tdwn(dl));
    }

    /**
     * Fetches user 1001's subscription list synchronously through FetchTask.call and decodes the
     * bytes as UTF-8.
     */
    static String subscriptions() throws Exception {
        return new String(new FetchTask(MangaApi.INSTANCE.apiUrl("UCenter/subscribe", "uid=1001&page=0"), new ObjectRef(), null).call(), "UTF-8");
    }

    @Test
    public void subscribeThenUnsubscribe() throws Exception {
        bridge.setUid(1001);
        DlActivity dl = build(open(102, "海边的猫"));
        try {
            dl.findViewById(R.id.bsub).performClick();
            waitFor(() -> "订阅成功".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(subscriptions().contains("\"id\":102"));
        } finally {
            dl.findViewById(R.id.bcsub).performClick();
            waitFor(() -> "取消订阅成功".equals(ShadowToast.getTextOfLatestToast()));
        }
        assertFalse(subscriptions().contains("\"id\":102"));
    }
}
