/*
 * Robolectric tests that drive the comic bridge, the API helper and the fetcher together, checking
 * both the good paths and what happens with bytes that can't be decrypted. Each test builds
 * MainActivity, takes the shared ComicJsBridge from MainActivity.getWebState() and waits for
 * RsaKeys.privateKey before doing anything else. Asynchronous work is awaited by polling a
 * condition while idling the main looper, so callbacks posted there get to run. ResponseHandler
 * objects are nested around a final callback, and the outermost one is handed the raw bytes.
 */
package app.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import app.comic.web.bridge.ComicLoadRequest;
import app.comic.web.bridge.ProbeRequest;
import app.fetch.ComicParser;
import app.fetch.Fetcher;
import app.fetch.RsaKeys;
import app.web.bridge.ComicJsBridge;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import kotlin.Unit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import top.quadenia.dmzj.activity.DlActivity;
import top.quadenia.dmzj.activity.MainActivity;
import top.quadenia.dmzj.data.ChapterStructure;
import top.quadenia.dmzj.data.ComicStructure;
import unnamed.ResponseHandler;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    MainActivity main;
    ComicJsBridge bridge;

    /**
     * Polls up to 100 times, idling the main looper and sleeping 100 ms between checks, so about
     * 10 seconds at most. The last idle lets a callback posted during the final sleep run before
     * the assertion decides the test.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    @Before
    public void start() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = MainActivity.getWebState();
        // The key may not be set yet when setup returns, so no test body starts until
        // RsaKeys.privateKey is non-null.
        await(() -> RsaKeys.privateKey != null);
    }

    /**
     * Opens the comic through ViewerLauncher as the app does and returns the first activity
     * started from main. getNextStartedActivity removes the intent from Robolectric's queue, so
     * the array keeps it once seen and later polls don't call it again.
     */
    Intent open(int id, String name) throws Exception {
        ViewerLauncher.INSTANCE.open(main, id, name, false, false);
        Intent[] started = {null};
        await(() -> (started[0] = started[0] != null ? started[0] : shadowOf(main).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void openComicById() throws Exception {
        // A conflict.json in the comic's folder maps chapter id 1023 to 夏日. The chapter list below
        // takes that name for item 2, while getChapterTitle still gives the full title 番外 夏日.
        File dir = new File(main.getExternalFilesDir(""), "海边的猫");
        dir.mkdirs();
        Files.writeString(new File(dir, "conflict.json").toPath(), "{\"1023\":\"夏日\"}");
        Intent dl = open(102, "海边的猫");
        assertEquals(DlActivity.class.getName(), dl.getComponent().getClassName());
        assertEquals("海边的猫", bridge.getComic().title);
        assertEquals("海边的猫", main.getTitle().toString());
        assertEquals(3, bridge.getChapterItems().length);
        assertEquals("第2话", bridge.getChapterItems()[1].title);
        assertEquals("夏日", bridge.getChapterItems()[2].title);
        // Selecting chapter 1023 makes it the current chapter, and the zip URL and zip file name
        // checked next are derived from it.
        bridge.setChapterId(1023);
        assertEquals("番外 夏日", bridge.getChapterTitle());
        // download paths of the loaded comic
        assertEquals("https://imgzip.idmzj.com/h/102/1023.zip", MangaApi.INSTANCE.getImageZipUrl());
        File ext = main.getExternalFilesDir("");
        assertEquals(new File(dir, "番外 夏日.zip"), MangaApi.INSTANCE.getComicZipFile(ext));
        assertEquals(new File(dir, "第1话.zip"), MangaApi.INSTANCE.getChapterZipFile(ext, "海边的猫", "第1话"));
        assertEquals(new File(ext, "隐藏漫画"), MangaApi.INSTANCE.getHiddenComicDir(ext));
        assertEquals("海边的猫/第1话.zip", MangaApi.INSTANCE.getZipPath("海边的猫", "第1话"));
        // The downloaded bytes must start with PK, the signature every ZIP file begins with.
        byte[] zip = Fetcher.INSTANCE.fetchAsync(MangaApi.INSTANCE.getImageZipUrl(), null).get();
        assertEquals("PK", new String(zip, 0, 2));

        // an answer that can't be decrypted loads the comic already held
        boolean[] done = {false};
        // Two nested handlers wrap ComicLoadRequest, and the outer one is handed the raw bytes.
        // With undecryptable input the request still runs its done callback, and the bridge keeps
        // comic 102.
        new ResponseHandler(0, new ResponseHandler(6, new ComicLoadRequest(bridge, false, () -> { done[0] = true; return Unit.INSTANCE; }, null)))
                .invoke("bad".getBytes());
        assertTrue(done[0]);
        assertEquals(102, bridge.getComic().id);
    }

    @Test
    public void hiddenComic() throws Exception {
        // Comic 104 is hidden, so only a toast appears and no activity starts. The bridge still
        // holds the parsed detail, which has no chapters.
        ViewerLauncher.INSTANCE.open(main, 104, "秘密花园", false, false);
        await(() -> "The book is hidden".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(1, bridge.getComic().deep_hide);
        assertEquals(1, bridge.getComic().hidden);
        assertEquals("秘密花园", bridge.getComic().title);
        assertEquals(0, bridge.getChapterItems().length);
        // status null: the loaded structure is probed
        assertEquals(6, bridge.getHiddenFlags());
        assertEquals('m', bridge.readFirstLetter());
    }

    @Test
    public void bridgeReadsComicJson() throws Exception {
        // Comic 101's json gives flags 0 and the first letter 'x', and the bridge reports neither
        // a missing manga nor an outdated version.
        bridge.setComicId("101");
        assertEquals(0, bridge.getHiddenFlags());
        assertEquals('x', bridge.readFirstLetter());
        assertFalse(bridge.isMangaMissing());
        assertFalse(bridge.isVersionOutdated());
        // nothing loaded yet: the hidden comic's detail is fetched for the probe
        bridge.setComicId("104");
        assertEquals(6, bridge.getHiddenFlags());
        // an answer that can't be decrypted still ends the probe; the first letter then comes from the json
        int[] probed = {-1};
        new ResponseHandler(0, new ResponseHandler(4, new ProbeRequest(bridge, s -> { probed[0] = s; return Unit.INSTANCE; })))
                .invoke("bad".getBytes());
        assertEquals(3, probed[0]);
        // readFirstLetter runs on its own thread, and get waits at most 10 seconds, so a blocking
        // call fails the test instead of hanging it.
        FutureTask<Character> title = new FutureTask<>(bridge::readFirstLetter);
        new Thread(title).start();
        assertEquals('m', (char) title.get(10, TimeUnit.SECONDS));
        // For the unknown id 999, readChapterJson returns false, and afterwards the bridge reports
        // the manga as missing.
        bridge.setComicId("999");
        assertFalse(bridge.readChapterJson(r -> Unit.INSTANCE));
        assertTrue(bridge.isMangaMissing());

        AtomicReference<byte[]> got = new AtomicReference<>();
        // updatePageCount answers through its callback from another thread, so the test waits
        // until the bytes arrive; they hold chapter 1012's json with picnum 25.
        bridge.updatePageCount(101, 1012, b -> { got.set(b); return Unit.INSTANCE; });
        await(() -> got.get() != null);
        assertTrue(new String(got.get()).contains("\"picnum\":25"));
    }

    @Test
    public void mangaApi() throws Exception {
        // fetchChapterJson returns the json text directly, here chapter 1013 of comic 101 with 3
        // pictures.
        assertTrue(MangaApi.INSTANCE.fetchChapterJson(101, 1013).contains("\"picnum\":3"));
        AtomicReference<ComicStructure> comic = new AtomicReference<>();
        // Both the detail and the page fetches pass raw bytes through ResponseHandler(0, ...) and
        // then unpack and parse them. The two fetches are awaited together.
        MangaApi.INSTANCE.fetchComicDetail(105, 1001, new ResponseHandler(0, (kotlin.jvm.functions.Function1<byte[], Unit>) b -> {
            comic.set(ComicParser.parseComic(ComicParser.unpackBlocks(b))); return Unit.INSTANCE; }));
        AtomicReference<ChapterStructure> chapter = new AtomicReference<>();
        MangaApi.INSTANCE.fetchChapterPages(1012, 101, new ResponseHandler(0, (kotlin.jvm.functions.Function1<byte[], Unit>) b -> {
            chapter.set(ComicParser.parseChapter(ComicParser.unpackBlocks(b))); return Unit.INSTANCE; }));
        await(() -> comic.get() != null && chapter.get() != null);
        assertEquals("青空物语", comic.get().title);
        assertEquals("全一话", comic.get().chapters[0].data[0].chapter_title);
        assertEquals(25, chapter.get().page_url.length);
        assertEquals(25, chapter.get().page_url_hd.length);

        // The same subscription list URL is fetched after the add and again after the cancel, so
        // 海边的猫 appears only between the two calls.
        String subs = MangaApi.INSTANCE.apiUrl("UCenter/subscribe", "uid=1001&page=0");
        assertTrue(new String(MangaApi.INSTANCE.addSubscription(1001, 102)).contains("\"code\":0"));
        assertTrue(new String(Fetcher.INSTANCE.fetchAsync(subs, null).get()).contains("海边的猫"));
        assertTrue(new String(MangaApi.INSTANCE.cancelSubscribe(1001, 102)).contains("\"code\":0"));
        assertFalse(new String(Fetcher.INSTANCE.fetchAsync(subs, null).get()).contains("海边的猫"));

        String rec = new String(Fetcher.INSTANCE.fetchAsync(MangaApi.INSTANCE.interfaceApiUrl("recommend", "uid=1001"), null).get());
        assertTrue(rec.contains("青空物语"));
        assertTrue(new String(Fetcher.INSTANCE.fetchAsync(MangaApi.INSTANCE.getComicJson(103), null).get()).contains("月光剑客"));
        // from API 24 the url is left as it is; up to 23 each path segment is encoded, a space as %20
        String url = "https://imgzip.idmzj.com/x/101/第 1话.zip";
        assertSame(url, Fetcher.INSTANCE.encodeUrl(url));
        // SDK_INT is changed by reflection to take the old encoding path. The finally sets it back
        // to 35 so later tests don't run as API 23.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            assertEquals("https://imgzip.idmzj.com/x/101/%E7%AC%AC%201%E8%AF%9D.zip", Fetcher.INSTANCE.encodeUrl(url));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void errorPaths() throws Exception {
        // out starts as a marker string, so a callback that received null can be told apart from
        // one that never ran.
        AtomicReference<Object> out = new AtomicReference<>("unset");
        ResponseHandler decrypt = new ResponseHandler(0, (kotlin.jvm.functions.Function1<byte[], Unit>) b -> { out.set(b); return Unit.INSTANCE; });
        // Null input and text that isn't Base64 both reach the callback as null rather than
        // throwing.
        decrypt.invoke(null);
        assertNull(out.get());
        out.set("unset");
        decrypt.invoke("%%%not base64".getBytes());
        assertNull(out.get());
        // a good first block followed by a failing one gives null, not the first block
        String good = new String(Fetcher.INSTANCE.fetchAsync("http://v4api.idmzj.com/comic/detail/101?channel=Android&uid=1", null).get());
        byte[] raw = android.util.Base64.decode(good, 0);
        // Flipping the lowest bit of the last byte spoils only the final encrypted block, while
        // the first block still decrypts.
        raw[raw.length - 1] ^= 1;
        out.set("unset");
        decrypt.invoke(android.util.Base64.encode(raw, 0));
        assertNull(out.get());
        // a missing comic and HTTP failures
        assertNull(Fetcher.INSTANCE.fetchAsync("http://v4api.idmzj.com/comic/detail/999?channel=Android&uid=1", null).get());
        // The reserved .invalid domain never resolves, so this request fails at the connection and
        // fetchAsync gives null.
        assertNull(Fetcher.INSTANCE.fetchAsync("https://nohost.invalid/x", null).get());
        assertNull(MangaApi.INSTANCE.fetchChapterJson(999, 1));
    }
}
