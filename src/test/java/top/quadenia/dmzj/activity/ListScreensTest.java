/*
 * Robolectric tests of the list screens that My page's menu opens. MenuClickListener with an entry
 * kind starts an activity from MyActivity, and open turns the started intent into that real
 * screen. The files, marks and progress entries that a screen reads are written before it is
 * opened. Lists fill in asynchronously, so checks poll with until while idling the main looper,
 * and cards in the ltbtn layout are compared by comic id.
 */
package top.quadenia.dmzj.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.comic.reader.web.view.BaseActivity;
import app.fetch.PropertiesStore;
import app.fetch.RsaKeys;
import top.quadenia.dmzj.ui.view.MangaCardView;
import top.quadenia.dmzjweb.R;
import unnamed.MenuClickListener;

/** The list screens as My page's menu opens them, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {
    private MainActivity main;
    private MyActivity my;

    @Before
    public void setUp() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        my = Robolectric.buildActivity(MyActivity.class).setup().get();
        assertTrue(until(() -> RsaKeys.privateKey != null));
    }

    /**
     * Returns the last check rather than asserting, so callers wrap it in assertTrue. It polls up
     * to 100 times, 100 ms apart.
     */
    private static boolean until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return done.getAsBoolean();
    }

    // The menu's entry kind starts its screen; the started intent is built as the system would
    @SuppressWarnings("unchecked")
    private <T extends BaseActivity> T open(int kind) throws Exception {
        new MenuClickListener(kind, my).onClick(null);
        Intent intent = shadowOf(my).getNextStartedActivity();
        // The class comes from the started intent and the cast is unchecked, so a kind that starts
        // a different screen fails with a ClassCastException where the caller assigns the result.
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static LinearLayout cards(BaseActivity list) {
        return (LinearLayout) list.findViewById(R.id.ltbtn);
    }

    private static MangaCardView card(BaseActivity list, int i) {
        return (MangaCardView) cards(list).getChildAt(i);
    }

    private static Intent started(Activity from) throws InterruptedException {
        // peekNextStartedActivity leaves the intent queued while waiting, and only then is it
        // taken off the queue.
        assertTrue(until(() -> shadowOf(from).peekNextStartedActivity() != null));
        return shadowOf(from).getNextStartedActivity();
    }

    private static void assertOpensDl(Activity from) throws InterruptedException {
        Intent intent = started(from);
        assertEquals(DlActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("me", intent.getStringExtra("callFrom"));
    }

    /**
     * True only when the card count matches and each card's comic id matches in the same order.
     */
    private static boolean ids(BaseActivity list, int... ids) {
        if (cards(list).getChildCount() != ids.length) return false;
        for (int i = 0; i < ids.length; i++) if (card(list, i).getComicId() != ids[i]) return false;
        return true;
    }

    @Test
    public void downloadsShowSizeAndComicsThatOpenAndDelete() throws Exception {
        File comic = new File(main.getExternalFilesDir(""), "星之旅人");
        comic.mkdirs();
        // setLength makes a file of 2 * 1048576 + 10 bytes without writing data, and the info line
        // shows it as 2MB.
        try (RandomAccessFile zip = new RandomAccessFile(new File(comic, "第1话.zip"), "rw")) {
            zip.setLength(2 * 1048576 + 10);
        }
        // The marks entry ties comic id 101 to the 星之旅人 folder, so the card carries id 101.
        new PropertiesStore(new File(main.getFilesDir(), "marks/101.properties")).write("1011", "星之旅人/第1话");
        MyDlActivity dl = open(0);
        assertTrue(until(() -> dl.info().getText().toString().equals("2MB")));
        assertTrue(ids(dl, 101));
        assertFalse(dl.refreshing);

        card(dl, 0).performClick();
        assertOpensDl(dl);

        // A long click asks before deleting. Confirming removes the folder, shows 已删除 and makes
        // the card INVISIBLE, so it still takes its place in the list.
        card(dl, 0).performLongClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(comic.exists());
        assertEquals("已删除", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, card(dl, 0).getVisibility());
    }

    @Test
    public void downloadMarksListChaptersNotYetDownloaded() throws Exception {
        PropertiesStore marks = new PropertiesStore(new File(main.getFilesDir(), "marks/102.properties"));
        marks.write("1021", "海边的猫/第1话");
        marks.write("1022", "海边的猫/第2话");
        // Chapter 1023 is marked null and 1022 already has a zip, which leaves 1021 not yet
        // downloaded, so comic 102 is listed.
        marks.write("1023", "null");
        File zip = new File(main.getExternalFilesDir(""), "海边的猫/第2话.zip");
        zip.getParentFile().mkdirs();
        zip.createNewFile();
        MyDlMarkActivity list = open(4);
        assertTrue(ids(list, 102));

        card(list, 0).performClick();
        assertEquals(DlActivity.class.getName(), started(list).getComponent().getClassName());
    }

    @Test
    public void recommendationsSwitchCategoryAndOpenCards() throws Exception {
        MyRecActivity rec = open(1);
        assertTrue(until(() -> ids(rec, 101, 102, 105)));
        ((LinearLayout) rec.findViewById(R.id.ltabs)).getChildAt(1).performClick();
        // The second tab sets category 3 and reloads the cards, with two comics instead of three.
        assertEquals(3, rec.category);
        assertTrue(until(() -> ids(rec, 101, 103)));

        card(rec, 1).performClick();
        assertOpensDl(rec);
    }

    @Test
    public void latestSwitchesSort() throws Exception {
        LatestActivity latest = open(3);
        assertTrue(until(() -> ids(latest, 101, 103)));
        ((LinearLayout) latest.findViewById(R.id.ltabs)).getChildAt(1).performClick();
        assertTrue(until(() -> ids(latest, 101, 102, 103, 104)));
    }

    @Test
    public void latestSwitchedBackToFirstSortDropsTheOtherList() throws Exception {
        LatestActivity latest = open(3);
        assertTrue(until(() -> ids(latest, 101, 103)));
        LinearLayout tabs = (LinearLayout) latest.findViewById(R.id.ltabs);
        // The third tab is clicked and then the first one, which leaves sort at 1. The test waits
        // for the task to finish and then one more second before checking that the list is still
        // the first sort's.
        tabs.getChildAt(2).performClick();
        tabs.getChildAt(0).performClick();
        assertEquals(1, latest.sort);
        assertTrue(until(() -> latest.task.done));
        Thread.sleep(1000); // a late answer of sort 0 adds nothing
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ids(latest, 101, 103));
    }

    @Test
    public void historyReadsOnAtSavedPageOrOpensChapters() throws Exception {
        PropertiesStore progress = new PropertiesStore(new File(main.getFilesDir(), "progress/101.properties"));
        progress.write("chapterId", "1012");
        progress.write("page", "7");
        progress.write("name", "第2话");
        progress.write("comic", "星之旅人");
        MyHistoryActivity history = open(2);
        assertTrue(ids(history, 101));
        // The card shows the page saved in progress/101.properties.
        assertEquals(7, card(history, 0).getPageNumber());

        // A click loads chapter 1012 into the bridge and starts the viewer at the saved page 7. A
        // long click instead opens the chapter list with progressFromWeb set.
        card(history, 0).performClick();
        assertTrue(until(() -> MainActivity.getWebState().getChapterId() == 1012));
        assertEquals(7, ViewMangaActivity.startPage);
        assertEquals(ViewMangaActivity.class.getName(), started(history).getComponent().getClassName());

        card(history, 0).performLongClick();
        Intent intent = started(history);
        assertEquals(DlActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("progressFromWeb", false));
    }

    @Test
    public void infoShowsNameAndVersionAndBackCloses() throws Exception {
        InfoActivity info = open(5);
        // The info text is the app name and version on two lines.
        assertEquals("漫画阅读\n版本 1.0", info.info().getText().toString());
        info.findViewById(R.id.lback).performClick();
        assertTrue(info.isFinishing());
    }

    @Test
    public void noExternalStorageGivesNullMBAndNoCards() throws Exception {
        // With the storage state unknown, the size shows as nullMB and no cards are built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        MyDlActivity dl = open(0);
        assertTrue(until(() -> dl.info().getText().toString().equals("nullMB")));
        assertEquals(0, cards(dl).getChildCount());
    }
}
