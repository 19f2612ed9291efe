/*
 * Tests ViewMangaActivity, started through ViewMangaActivity.launcher.open from a MainActivity and
 * built from the intent MainActivity recorded. Pages are shown in batches across the
 * scaleImageViews array, 20 at a time as these tests expect, with an optional comment page after
 * the chapter's last batch. The tests cover a downloaded zip chapter, web chapters, paging by
 * scrolling to either end, start pages from history, one-page and exactly full last batches, the
 * info card toggled by tapping, and retrying from the web after a missing zip. The page saved in
 * progress/<comic>.properties is read back to check which page counts as read.
 */
package top.quadenia.dmzj.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import app.api.MangaApi;
import app.fetch.PropertiesStore;
import app.fetch.RsaKeys;
import top.quadenia.dmzj.ui.view.ScaleImageView;
import top.quadenia.dmzjweb.R;

@RunWith(RobolectricTestRunner.class)
public class ViewMangaActivityTest {
    private MainActivity main;
    private String url;

    @Before
    public void startApp() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Every test waits for the RSA key first; url is chapter 1012 of comic 101.
        waitFor(() -> RsaKeys.privateKey != null);
        url = MainActivity.getWebState().getHomeUrl() + "/view/101/1012.html";
    }

    /**
     * Requires launcher.open to have just started the viewer from main; it consumes that intent.
     */
    private ViewMangaActivity viewer() {
        return Robolectric.buildActivity(ViewMangaActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    // Pages shown, and the batch fully loaded (loading dialog gone)
    private static BooleanSupplier shown(ViewMangaActivity v, int count) {
        return () -> {
            int n = 0;
            for (ScaleImageView page : v.scaleImageViews) if (page.getVisibility() == View.VISIBLE && page.getDrawable() != null) n++;
            return n == count && !v.handler.getUnzipDialog().isShowing();
        };
    }

    // Chapter 1011 (5 pages) of comic 101 downloaded, opened in "Dl" mode
    private ViewMangaActivity openDownloaded() throws Exception {
        MainActivity.getWebState().comicId = 101;
        // The zip path comes from the external files directory, the comic's name and the chapter's
        // name.
        File zip = MangaApi.INSTANCE.getChapterZipFile(main.getExternalFilesDir(""), "星之旅人", "第1话");
        zip.getParentFile().mkdirs();
        try (InputStream in = new URL("https://imgzip.idmzj.com/x/101/1011.zip").openStream()) {
            Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Arguments are the zip, the mode "Dl", the chapter id and no web address.
        ViewMangaActivity.launcher.open(main, zip, "Dl", "1011", null);
        return viewer();
    }

    private String savedPage(int comic) {
        // Returns the saved "page" value as a string, as PropertiesStore.read gives it.
        return new PropertiesStore(new File(main.getFilesDir(), "progress/" + comic + ".properties")).read("page");
    }

    private static void scrollTo(ViewMangaActivity v, int y) {
        ((ScrollView) v.findViewById(R.id.psv)).scrollTo(0, y);
    }

    @Test
    public void downloadedChapterIsUnpackedAndShown() throws Exception {
        ViewMangaActivity v = openDownloaded();
        // 5 pages: the short batch hides the other 15 views and ends with the comment page
        waitFor(shown(v, 5));
        // Unpacked pages are written under baseDir/<comic>/<chapter>/<n>.png.
        assertTrue(new File(ViewMangaActivity.baseDir, "101/1011/5.png").exists());
        // The sixth view, index 5, is the first one past the chapter's five pages.
        assertEquals(View.GONE, v.scaleImageViews[5].getVisibility());
        // The comment page is placed in the same container as the page views.
        assertSame(v.findViewById(R.id.psivl), v.commentPage.getParent());
        assertEquals("第1话 完", ((TextView) v.commentPage.findViewById(R.id.pct)).getText().toString());
        // a batch start beyond the chapter (message 9) hides every view
        v.handler.obtainMessage(9, 40, 0).sendToTarget();
        waitFor(shown(v, 0));
    }

    @Test
    public void webChapterShowsFirstBatchAndSavesProgress() throws Exception {
        // Web mode: only the page address is given.
        ViewMangaActivity.launcher.open(main, null, null, null, url);
        ViewMangaActivity v = viewer();
        waitFor(shown(v, 20));
        PropertiesStore progress = new PropertiesStore(new File(main.getFilesDir(), "progress/101.properties"));
        assertEquals("1012", progress.read("chapterId"));
        // On first open, page 1 is saved.
        assertEquals("1", progress.read("page"));
        assertEquals("第2话", progress.read("name"));
    }

    @Test
    public void scrollEndLoadsNextBatchWithoutCommentPage() throws Exception {
        // zipFirst with no zip reads the web
        ViewMangaActivity.launcher.open(main, new File(main.getFilesDir(), "none.zip"), "zipFirst", null, url);
        ViewMangaActivity v = viewer();
        // Turned off before the first batch completes, so no comment page is ever added.
        v.commentPageEnabled = false;
        waitFor(shown(v, 20));
        ScrollView scroll = v.findViewById(R.id.psv);
        // Scrolls again on each poll because the content height can grow while images load; a
        // single scroll could stop short of the end.
        waitFor(() -> {
            scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
            return v.pageOffset == 20;
        });
        // The chapter has 25 pages, so the batch that starts at 20 shows 5.
        waitFor(shown(v, 5));
        assertNull(v.commentPage);
    }

    @Test
    public void historyStartPageOpensItsBatchAndTheTopLoadsTheOneBefore() throws Exception {
        // 22 lies in the batch starting at 20, so the viewer opens with pageOffset 20 and shows
        // pages 21 to 25.
        ViewMangaActivity.startPage = 22;
        ViewMangaActivity.launcher.open(main, null, null, null, url);
        ViewMangaActivity v = viewer();
        waitFor(shown(v, 5));
        assertEquals(20, v.pageOffset);
        assertEquals("22", savedPage(101));
        // On the comment page the chapter's last page is read, not one beyond it
        waitFor(() -> {
            scrollTo(v, 100000);
            return "25".equals(savedPage(101));
        });
        // Scrolling to the top loads the batch before, pageOffset 0, and takes the comment page
        // out of the layout.
        scrollTo(v, 0);
        waitFor(shown(v, 20));
        assertEquals(0, v.pageOffset);
        assertNull(v.commentPage.getParent());
    }

    @Test
    public void startPageBeyondTheChapterOpensItsFirstPage() throws Exception {
        // Chapter 1011 has only five pages, so 21 lies beyond it; the viewer starts at pageOffset
        // 0 and saves page 1.
        ViewMangaActivity.startPage = 21; // set by the history for another chapter
        ViewMangaActivity.launcher.open(main, null, null, null, MainActivity.getWebState().getHomeUrl() + "/view/101/1011.html");
        ViewMangaActivity v = viewer();
        waitFor(shown(v, 5));
        assertEquals(0, v.pageOffset);
        assertEquals("1", savedPage(101));
    }

    @Test
    public void fullLastBatchIsFollowedByTheCommentPage() throws Exception {
        ViewMangaActivity.launcher.open(main, null, null, null, MainActivity.getWebState().getHomeUrl() + "/view/106/1062.html");
        ViewMangaActivity v = viewer();
        // The chapter's 20 pages fill the first batch exactly.
        waitFor(shown(v, 20));
        waitFor(() -> {
            scrollTo(v, 100000);
            // Reaching the end opens a batch that holds only the comment page.
            return v.commentPage != null && !v.handler.getUnzipDialog().isShowing();
        });
        assertEquals(20, v.pageOffset);
        // The batch starting at 20 has no pages, so even the first view is hidden.
        assertEquals(View.GONE, v.scaleImageViews[0].getVisibility());
        assertEquals("夏 完", ((TextView) v.commentPage.findViewById(R.id.pct)).getText().toString());
        // The saved page is the chapter's last real page, 20.
        assertEquals("20", savedPage(106));
    }

    @Test
    public void onePageBatchEndsItsLoading() throws Exception {
        ViewMangaActivity.launcher.open(main, null, null, null, MainActivity.getWebState().getHomeUrl() + "/view/106/1061.html");
        ViewMangaActivity v = viewer();
        // A single-page chapter must still close its loading dialog and save its progress.
        waitFor(shown(v, 1));
        waitFor(() -> "1061".equals(new PropertiesStore(new File(main.getFilesDir(), "progress/106.properties")).read("chapterId")));
    }

    @Test
    public void tapTogglesInfoCardWithClock() throws Exception {
        ViewMangaActivity.launcher.open(main, null, null, null, url);
        ViewMangaActivity v = viewer();
        waitFor(shown(v, 20));
        View card = v.findViewById(R.id.infcard);
        // Waits 300 ms of main looper time so the card's animation ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0f, card.getTranslationY(), 0.01f);
        String status = MainActivity.getWebState().getStatusText();
        // The clock text is two digits, a colon, two more digits, 周 and one character, then the
        // status text matched literally.
        assertTrue(((TextView) v.findViewById(R.id.idtime)).getText().toString().matches("\\d\\d:\\d\\d周.\\Q" + status + "\\E"));
        v.scaleImageViews[0].performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // A tap on a page moves the card to infoCardOffset; a second tap brings it back to 0.
        assertEquals(v.infoCardOffset, card.getTranslationY(), 0.01f);
        v.scaleImageViews[0].performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0f, card.getTranslationY(), 0.01f);
    }

    @Test
    public void failedChapterRetriesFromWeb() throws Exception {
        MainActivity.getWebState().comicId = 101;
        // "Dl" mode with a zip file that does not exist leads to an error dialog.
        ViewMangaActivity.launcher.open(main, new File(main.getFilesDir(), "missing.zip"), "Dl", "1012", null);
        ViewMangaActivity v = viewer();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(shown(v, 20));
        // The next viewer reads its zip again
        waitFor(shown(openDownloaded(), 5));
        // The retry does not stop later downloaded chapters from being unpacked: 1011's first page
        // is written again.
        assertTrue(new File(ViewMangaActivity.baseDir, "101/1011/1.png").exists());
    }
}
