/*
 * Tests MyActivity as MainActivity opens it from its "my" button, with uid 1001 set on the bridge,
 * on a 360 by 480 dp screen. open() comes first in each test and waits until the recommendation
 * ids, three list cards, the chapter list task and the RSA key are all ready. The tests then check
 * the recommendation cards, menu buttons, the menu dialog's id and pass code inputs, paging of the
 * comic list by scrolling, JSON edge cases fed straight to parseDataLevel, and that a cancelled
 * list task ignores late results.
 */
package top.quadenia.dmzj.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.JsonReader;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import app.api.DigestConfig;
import app.comic.reader.manga.OfferWebPageCallback;
import app.comic.web.panel.task.ChapterListTask;
import app.fetch.RsaKeys;
import app.manga.core.ui.dialog.MenuDialog;
import java.io.StringReader;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import top.quadenia.dmzj.ui.view.MangaCardView;
import top.quadenia.dmzjweb.R;
import unnamed.ResponseHandler;

/**
 * The qualifiers give every test a screen 360 dp wide and 480 dp high.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h480dp")
public class MyActivityTest {
    MainActivity main;
    ActivityController<MyActivity> controller;
    MyActivity my;

    /**
     * Unlike MainActivityTest's version, this one idles once more after the loop and evaluates the
     * condition again, so work posted just as the condition turned true has run before the test
     * goes on.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    // The main screen opens MyActivity (message 6); waits for the cards and the list's first page
    void open() throws Exception {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // as a finger uses it
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The uid is set on the bridge before the button is clicked.
        MainActivity.getWebState().setUid(1001);
        main.findViewById(R.id.my).performClick();
        // The click's work is posted, so the looper must run before the started intent can be
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MyActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(MyActivity.class, intent).setup();
        my = controller.get();
        // Waits for the third recommendation id to be 105, three cards in the list, the list task
        // done and the key loaded.
        await(() -> my.ids[2] == 105 && list().getChildCount() == 3 && my.handler.task.done && RsaKeys.privateKey != null);
    }

    /**
     * Container that holds the comic list's MangaCardView cards.
     */
    ViewGroup list() { return (ViewGroup) my.findViewById(R.id.ltbtn); }
    TextView text(int card, int id) { return (TextView) my.findViewById(card).findViewById(id); }

    /**
     * peek leaves the intent in place while waiting; get then consumes it, so the next call sees
     * only a later start.
     */
    String started() throws InterruptedException {
        await(() -> shadowOf(my).peekNextStartedActivity() != null);
        return shadowOf(my).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void recommendationCards() throws Exception {
        open();
        // Recommendations keep the order in which they were received.
        assertArrayEquals(new Integer[]{102, 101, 105}, my.ids);
        assertEquals("海边的猫", text(R.id.rc1, R.id.tic).getText().toString());
        assertEquals("星之旅人", text(R.id.rc2, R.id.tic).getText().toString());
        assertEquals(View.VISIBLE, text(R.id.rc1, R.id.sgnic).getVisibility());
        // sgnic shows on the first and third cards but not on the second.
        assertEquals(View.GONE, text(R.id.rc2, R.id.sgnic).getVisibility());
        assertEquals(View.VISIBLE, text(R.id.rc3, R.id.sgnic).getVisibility());
    }

    @Test
    public void cardOpensChapterList() throws Exception {
        open();
        my.findViewById(R.id.rc2).performClick();
        assertEquals(DlActivity.class.getName(), started());
        // Clicking a card sets that comic on the bridge before the chapter screen starts.
        assertEquals("星之旅人", MainActivity.getWebState().getComicName());
    }

    @Test
    public void failureOffersWebPage() throws Exception {
        open();
        // Index 0 is the first recommendation, id 102, so accepting builds <home>/info/102.html.
        new OfferWebPageCallback(my, 0, "海边的猫").invoke();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String url = MainActivity.getWebState().getHomeUrl() + "/info/102.html";
        assertEquals(url, MainActivity.targetUrl);
        assertEquals(url, shadowOf((WebView) main.findViewById(R.id.w)).getLastLoadedUrl());
        // Accepting hands the address to MainActivity and leaves no pendingUrl behind.
        assertNull(MyActivity.pendingUrl);
    }

    @Test
    public void menu() throws Exception {
        open();
        // ids and screens are parallel arrays: clicking ids[i] must start screens[i].
        int[] ids = {R.id.mdl, R.id.mrec, R.id.mhis, R.id.mlat, R.id.mmark, R.id.minfo};
        Class<?>[] screens = {MyDlActivity.class, MyRecActivity.class, MyHistoryActivity.class, LatestActivity.class, MyDlMarkActivity.class, InfoActivity.class};
        for (int i = 0; i < ids.length; i++) {
            my.findViewById(ids[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(my).getNextStartedActivity().getComponent().getClassName());
        }
        my.findViewById(R.id.mmenu).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof MenuDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        my.findViewById(R.id.mback).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The back button loads /my.html in the main screen's web view and finishes this one.
        assertEquals(MainActivity.getWebState().getHomeUrl() + "/my.html", shadowOf((WebView) main.findViewById(R.id.w)).getLastLoadedUrl());
        assertTrue(my.isFinishing());
    }

    // Opens the menu dialog's button (0 by id, 1 pass code) with the given input and presses OK
    void ask(int button, String input) {
        my.findViewById(R.id.mmenu).performClick();
        // The content view's first child holds the menu's buttons in order, so the index picks
        // which input dialog opens.
        ViewGroup menu = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ((ViewGroup) menu.getChildAt(0)).getChildAt(button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.diet)).setText(input);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void menuDialogOpensComicById() throws Exception {
        open();
        ask(0, "103");
        assertEquals(DlActivity.class.getName(), started());
        // The comic's name comes from its fetched data.
        assertEquals("月光剑客", MainActivity.getWebState().getComic().title);
        ask(0, "103"); // the same comic again keeps its own name
        await(() -> shadowOf(my).peekNextStartedActivity() != null);
        DlActivity dl = Robolectric.buildActivity(DlActivity.class, shadowOf(my).getNextStartedActivity()).setup().get();
        assertEquals("月光剑客", dl.getTitle().toString());
    }

    @Test
    public void emptyMenuDialogInput() throws Exception {
        open();
        ask(0, "");
        // An empty id is refused with a toast.
        assertEquals("ID错误!", ShadowToast.getTextOfLatestToast());
        ask(1, "");
        // An empty pass code leaves DigestConfig's timestamp at 0.
        assertEquals(0L, DigestConfig.INSTANCE.getTimestamp());
    }

    @Test
    public void comicList() throws Exception {
        open();
        MangaCardView card = (MangaCardView) list().getChildAt(0);
        assertEquals("星之旅人", card.getName());
        // The latest-chapter text starts with a line break.
        assertEquals("\n最新第3话", ((TextView) card.findViewById(R.id.cia)).getText().toString());
        assertEquals("已读", ((TextView) card.findViewById(R.id.cir)).getText().toString());
        assertEquals("未读", ((TextView) list().getChildAt(1).findViewById(R.id.cir)).getText().toString());
        ChapterListTask task = my.handler.task;
        // After open, the list has loaded page 1.
        assertEquals(1, task.page);
        View scroll = my.findViewById(R.id.mys);
        // Scrolling far past the end clamps to the bottom, which loads page 2.
        scroll.scrollTo(0, 100000);
        await(() -> task.page == 2 && task.done);
        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, 100000);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Reaching the bottom again after page 2 loads nothing more: the page stays 2 and the list
        // keeps 3 cards.
        assertEquals(2, task.page);
        assertEquals(3, list().getChildCount());
        ((ScrollView) scroll).setSmoothScrollingEnabled(false); // no frames are drawn here
        my.findViewById(R.id.mtop).performClick();
        // The top button returns the scroll view to 0.
        assertEquals(0, scroll.getScrollY());
        card.performClick();
        assertEquals(DlActivity.class.getName(), started());
        assertEquals(101, MainActivity.getWebState().getComic().id);
    }

    @Test
    public void fourthRecommendationEntry() throws Exception {
        open();
        String e = "{\"id\":%d,\"title\":\"t%d\"},";
        // Formats four entries, ids 1 to 4 with titles t1 to t4; the replace call below drops the
        // trailing comma before the closing bracket.
        String json = "{\"data\":{\"data\":[" + String.format(e + e + e + e, 1, 1, 2, 2, 3, 3, 4, 4) + "]}}";
        my.parseDataLevel(new JsonReader(new StringReader(json.replace(",]", "]"))), 0);
        assertNotEquals("分析json错误", ShadowToast.getTextOfLatestToast());
        // Only three entries are kept; the fourth is ignored and causes no error toast.
        assertArrayEquals(new Integer[]{1, 2, 3}, my.ids);
        assertEquals("t3", text(R.id.rc3, R.id.tic).getText().toString());
    }

    @Test
    public void nullStatus() throws Exception {
        open();
        // A null status still parses: the call returns true, the card shows the title and sgnic
        // stays visible.
        assertTrue(my.parseDataLevel(new JsonReader(new StringReader("{\"data\":{\"data\":[{\"id\":104,\"status\":null,\"title\":\"秘密花园\"}]}}")), 0));
        assertEquals("秘密花园", text(R.id.rc1, R.id.tic).getText().toString());
        assertEquals(104, (int) my.ids[0]);
        assertEquals(View.VISIBLE, text(R.id.rc1, R.id.sgnic).getVisibility());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void cancelledListTask() throws Exception {
        open();
        ChapterListTask task = my.handler.task;
        // Destroying the activity marks its list task cancelled.
        controller.pause().stop().destroy();
        assertTrue(task.cancelled);
        // A response delivered after cancellation, followed by another load, must change nothing:
        // page 1, three items and three cards remain.
        new ResponseHandler(3, task).invoke("[{\"id\":105,\"name\":\"青空物语\"}]".getBytes());
        task.load();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, task.page);
        assertEquals(3, task.panel().count);
        assertEquals(3, list().getChildCount());
    }
}
