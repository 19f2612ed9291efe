/*
 * Drives MainActivity under Robolectric, started from the package's launch intent, and checks its
 * web view setup, link routing, back handling, the page bridge, the static main handler and its
 * dialogs. setUp builds a fully set-up activity for each test and keeps the web view, its shadow,
 * the bridge from MainActivity.getWebState and the default preferences, which most tests act
 * through. Work that finishes on background threads (key loading, comic fetches) reaches the
 * screen only through the main looper, so tests call idle after each step and await to poll for
 * results. loadPage imitates a finished page load by running the bridge's injected script in Rhino
 * against small location and document objects.
 */
package top.quadenia.dmzj.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import app.fetch.PropertiesStore;
import app.fetch.RsaKeys;
import app.web.bridge.ComicJsBridge;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.concurrent.CyclicBarrier;
import java.util.function.BooleanSupplier;
import kotlin.Unit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import top.quadenia.dmzjweb.R;

/** The main screen as the launcher starts it: the page, back, the bridge, the main handler and the dialogs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Base address that every page path here is appended to; it is also the first URL the activity
     * loads and what bridge.home() returns.
     */
    static final String HOME = "https://m.dmzj.com";
    MainActivity main;
    WebView web;
    ShadowWebView sw;
    ComicJsBridge bridge;
    SharedPreferences prefs;

    /**
     * Builds the controller from the launch intent, so the activity starts as the launcher would
     * start it; callers choose how far the lifecycle goes, create only or a full setup.
     */
    static ActivityController<MainActivity> launch() {
        Context ctx = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(MainActivity.class, ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()));
    }

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the page load and the
        // first-run dialog have already been started.
        main = launch().setup().get();
        web = main.findViewById(R.id.w);
        sw = shadowOf(web);
        // Read after setup, so it is the bridge the activity registered;
        // pageIsShownScriptedAndChaptersOpenNatively checks this with assertSame.
        bridge = MainActivity.getWebState();
        prefs = PreferenceManager.getDefaultSharedPreferences(main);
    }

    /**
     * Polls up to 100 times with a 100 ms sleep, about ten seconds in all, and idles the main
     * looper each round so results posted from other threads are delivered; ok is set inside the
     * loop condition, so the final assert reuses the last evaluation.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        boolean ok = false;
        for (int i = 0; i < 100 && !(ok = done.getAsBoolean()); i++) {
            idle();
            Thread.sleep(100);
        }
        assertTrue(ok);
    }

    /**
     * Runs everything queued on the main looper now; without it, posted Runnables and handler
     * messages would not run before the asserts that follow.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The cast assumes the most recently shown dialog is an AlertDialog.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Idles after the click so the dismissal and anything the button's listener posts have run.
     */
    static void click(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /**
     * Sends a bare message code to the static handler and idles so handleMessage has run; for
     * example, send(2) leaves /my.html as the web view's last loaded URL.
     */
    void send(int what) {
        MainActivity.mainHandler.sendEmptyMessage(what);
        idle();
    }

    /**
     * Only create() is called, so the home page load must start in onCreate, before start or
     * resume.
     */
    @Test
    public void startsLoadingTheOldHomePage() {
        ActivityController<MainActivity> c = launch().create();
        assertEquals(HOME, shadowOf((WebView) c.get().findViewById(R.id.w)).getLastLoadedUrl());
    }

    @Test
    public void pageIsShownScriptedAndChaptersOpenNatively() throws Exception {
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertSame(bridge, sw.getJavascriptInterface("hm"));
        assertTrue(bridge.scriptSource.startsWith("javascript:") && bridge.scriptSource.contains("hm.setHTMLVersion("));
        // The loading image receives its drawable later, so the test waits for it before going on.
        await(() -> ((ImageView) main.findViewById(R.id.iload)).getDrawable() != null);
        WebViewClient client = sw.getWebViewClient();
        // The web view stays hidden until the page reports that it has finished.
        assertEquals(View.INVISIBLE, web.getVisibility());
        // Called directly, as the web view would call it when the home page finishes.
        client.onPageFinished(web, HOME + "/");
        idle();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.pw).getVisibility());
        // Once the page has finished, the bridge script is injected as a javascript: URL.
        assertEquals(bridge.scriptSource, sw.getLastLoadedUrl());
        // false lets the web view load comic info pages itself.
        assertFalse(client.shouldOverrideUrlLoading(web, request(HOME + "/info/101.html")));
        // Chapter view pages are taken over: true is returned and an activity is started with the
        // page address in its "url" extra.
        assertTrue(client.shouldOverrideUrlLoading(web, request(HOME + "/view/101/1011.html")));
        assertEquals(HOME + "/view/101/1011.html", shadowOf(main).getNextStartedActivity().getStringExtra("url"));
        assertTrue(client.shouldOverrideUrlLoading(web, HOME + "/view/101/1013.html")); // the form Android 6 calls
        assertEquals(HOME + "/view/101/1013.html", shadowOf(main).getNextStartedActivity().getStringExtra("url"));
        // Neither overridden link loaded anything into the web view; the last load is still the
        // injected script.
        assertEquals(bridge.scriptSource, sw.getLastLoadedUrl());
    }

    // A page loads as in the web view: the client hears it finished, then my.js runs on it
    void loadPage(String path, String title) {
        // Same order as a real load: the client hears of the finish first, then the script runs.
        sw.getWebViewClient().onPageFinished(web, HOME + path);
        sw.pushEntryToHistory(HOME + path); // a javascript: load leaves a real web view's url alone, not the shadow's
        // Rhino's enter and exit must pair up on the same thread, hence the finally block.
        org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
        try {
            Scriptable scope = js.initStandardObjects();
            // Exposes the bridge under the name hm, which the injected script calls.
            ScriptableObject.putProperty(scope, "hm", org.mozilla.javascript.Context.javaToJS(bridge, scope));
            // Minimal globals for the script: querySelector always returns null, so no page
            // elements are found. The path and title are spliced into single-quoted literals, so
            // they must not contain a quote.
            js.evaluateString(scope, "var location={href:'" + HOME + path + "',pathname:'" + path
                    + "'},document={title:'" + title + "',querySelector:function(){return null}};", "page", 1, null);
            // Strips the "javascript:" prefix so Rhino evaluates only the script body.
            js.evaluateString(scope, bridge.scriptSource.substring("javascript:".length()), "my.js", 1, null);
        } finally {
            org.mozilla.javascript.Context.exit();
        }
        // Runs what the bridge posted to the main thread, such as changes to the download button's
        // visibility.
        idle();
    }

    /**
     * Clicks the download button and builds DlActivity from the intent it started; the click must
     * have started an activity, or the intent is null.
     */
    DlActivity download() {
        main.findViewById(R.id.dl).performClick();
        return Robolectric.buildActivity(DlActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void comicPageDownloadListsItsComicAndButtonsFollowThePage() throws Exception {
        // Comic data is fetched only once the key is ready.
        await(() -> RsaKeys.privateKey != null);
        View dl = main.findViewById(R.id.dl);
        loadPage("/info/102.html", "海边的猫 - 漫画");
        assertEquals(View.VISIBLE, dl.getVisibility());
        // bookJsonFromWeb turns true when the comic's data has arrived from the page load.
        await(() -> bridge.bookJsonFromWeb);
        DlActivity list = download();
        assertEquals("海边的猫", list.getTitle().toString());
        // DlActivityTest.tdwn reads the download screen's count text; the first figure matches the
        // three chapters that overlappingLoadsListEachChapterOnce asserts.
        assertEquals("3/0", DlActivityTest.tdwn(list));
        loadPage("/info/104.html", "秘密花园 - 漫画"); // hidden: no chapters, not the last comic's
        await(() -> "The book is hidden".equals(ShadowToast.getTextOfLatestToast()));
        // The hidden comic lists nothing, so the previous comic's chapters are not carried over.
        assertEquals("0/0", DlActivityTest.tdwn(download()));
        loadPage("/rank.html", "排行");
        // A page that is not a comic page hides the download button again.
        assertEquals(View.GONE, dl.getVisibility());
    }

    @Test
    public void overlappingLoadsListEachChapterOnce() throws Exception {
        await(() -> RsaKeys.privateKey != null);
        loadPage("/info/102.html", "海边的猫 - 漫画");
        await(() -> bridge.bookJsonFromWeb);
        for (int i = 0; i < 30; i++) { // two fetches of the comic answer at once, as after a quick return to its page
            // The two-party barrier releases both threads together, so their loadComic calls
            // overlap; thirty rounds make it likely that a race would show.
            CyclicBarrier both = new CyclicBarrier(2);
            Runnable load = () -> {
                try {
                    both.await();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                // The callback returns Unit.INSTANCE, Kotlin's no-value result.
                bridge.loadComic(null, false, () -> Unit.INSTANCE, null);
            };
            Thread other = new Thread(load);
            other.start();
            load.run();
            other.join();
            // Two overlapping loads must still leave 3 chapters; a doubled list would give 6.
            assertEquals(3, bridge.getChapterItems().length);
        }
        assertEquals("3/0", DlActivityTest.tdwn(download()));
    }

    /**
     * A dynamic proxy that answers every method with the parsed Uri, so the client may call only
     * methods that return a Uri, such as getUrl; any other method would fail on its return type.
     */
    static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(MainActivityTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> Uri.parse(url));
    }

    @Test
    public void backGoesThroughHistoryThenAsksBeforeLeaving() {
        sw.pushEntryToHistory(HOME + "/");
        sw.pushEntryToHistory(HOME + "/info/101.html");
        // With history present, the old page version goes back through the web view's goBack.
        main.onBackPressed();
        assertEquals(1, sw.getGoBackInvocations());
        sw.pushEntryToHistory(HOME + "/info/102.html");
        bridge.setHTMLVersion("new");
        // The new page version goes back by running history.go(-1) in the page instead of calling
        // goBack.
        main.onBackPressed();
        assertEquals("javascript:history.go(-1);", sw.getLastLoadedUrl());
        bridge.setHTMLVersion("old");
        sw.pushEntryToHistory(HOME + "/rank.html");
        // /rank.html is a section page in the old version, so back does not call goBack (the count
        // stays 1) but shows a toast; the next press finishes.
        main.onBackPressed();
        assertEquals(1, sw.getGoBackInvocations());
        assertEquals("再次按下返回键以退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void sectionPagesDependOnTheHtmlVersion() {
        // The home page counts as a section in both versions; the old one uses /rank.html and the
        // new one /ranking, and null is never a section.
        assertTrue(main.isInternalPage(HOME + "/"));
        assertTrue(main.isInternalPage(HOME + "/rank.html"));
        assertFalse(main.isInternalPage(HOME + "/ranking"));
        assertFalse(main.isInternalPage(null));
        bridge.setHTMLVersion("new");
        assertTrue(main.isInternalPage(HOME + "/ranking"));
        assertTrue(main.isInternalPage(HOME + "/"));
        assertFalse(main.isInternalPage(HOME + "/rank.html"));
    }

    @Test
    public void pageCallsOnTheBridge() throws Exception {
        // Bridge answers are strings, as the page script receives them.
        assertEquals("true", bridge.isUsingVerticalView());
        bridge.setUserName("小明");
        bridge.setUserId("1001");
        assertEquals("小明", prefs.getString("username", null));
        // The uid arrives as a string but is stored as an int.
        assertEquals(1001, prefs.getInt("uid", 0));
        assertEquals("1001", bridge.getUserId());
        assertEquals("false", bridge.isUsingVerticalView());
        // loginStatus stays "false" until setAvatar is called with "true".
        assertEquals("false", bridge.loginStatus());
        bridge.setAvatar("true", "https://avatar.dmzj.com/1001.png");
        assertEquals("https://avatar.dmzj.com/1001.png", prefs.getString("avatarurl", null));
        assertEquals("true", bridge.loginStatus());
        bridge.setUserId("0"); // kept while logged in
        assertEquals("1001", bridge.getUserId());
        bridge.setTitle("星之旅人");
        // setTitle posts its change to the main thread, so the title changes only after idle.
        idle();
        assertEquals("星之旅人", main.getTitle().toString());
        bridge.resetTitleBar();
        idle();
        assertEquals("漫画阅读", main.getTitle().toString());
        bridge.setHTMLVersion("new");
        assertTrue(bridge.newHtml);
        assertEquals("false", bridge.dark());
        assertEquals(HOME, bridge.home());
        bridge.setComicId("101");
        // The comic id arrives as a string and is read back as an int.
        assertEquals(101, bridge.currentComicId());
        await(() -> RsaKeys.privateKey != null); // loaded at onCreate
        bridge.setBookJsonUsingApi();
        await(() -> bridge.bookJsonFromWeb);
        assertEquals("星之旅人", bridge.getComicName());
        bridge.setSearch2Dl(); // message 8: the current comic's chapter list
        // The chapter screen starts asynchronously, so the test polls until an intent for
        // DlActivity appears.
        await(() -> {
            Intent i = shadowOf(main).getNextStartedActivity();
            return i != null && i.getComponent().getClassName().equals(DlActivity.class.getName());
        });
    }

    @Test
    public void mainHandlerMessages() throws Exception {
        send(2);
        assertEquals(HOME + "/my.html", sw.getLastLoadedUrl());
        send(9);
        assertEquals(HOME + "/login.html", sw.getLastLoadedUrl());
        MainActivity.targetUrl = HOME + "/info/102.html";
        // A targetUrl that is an info page loads in the web view.
        send(3);
        assertEquals(MainActivity.targetUrl, sw.getLastLoadedUrl());
        MainActivity.targetUrl = HOME + "/view/102/1021.html";
        send(3);
        // A chapter view targetUrl starts an activity instead and leaves the web view on the info
        // page.
        assertEquals(MainActivity.targetUrl, shadowOf(main).getNextStartedActivity().getStringExtra("url"));
        assertEquals(HOME + "/info/102.html", sw.getLastLoadedUrl());
        ImageView my = main.findViewById(R.id.my);
        bridge.setAvatar("true", "https://avatar.dmzj.com/1001.png");
        idle();
        // Before message 4, the avatar image is either empty or not the loading placeholder.
        assertTrue(my.getDrawable() == null || shadowOf(my.getDrawable()).getCreatedFromResId() != R.drawable.load);
        send(4);
        assertEquals(R.drawable.load, shadowOf(my.getDrawable()).getCreatedFromResId());
        // Message 6 opens MyActivity.
        send(6);
        assertEquals(MyActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstRunNoticeUntilAnswered() {
        AlertDialog notice = dialog();
        assertEquals("本应用是网页版的客户端，是否继续使用?", shadowOf(notice).getMessage().toString());
        click(AlertDialog.BUTTON_NEGATIVE); // 退出
        assertTrue(main.isFinishing());
        // Choosing exit finishes without storing isOldUser, so the next launch asks again.
        assertFalse(prefs.contains("isOldUser"));
        MainActivity second = launch().setup().get();
        // The neutral button stores isOldUser and still finishes.
        click(AlertDialog.BUTTON_NEUTRAL); // 记住并退出
        assertTrue(second.isFinishing());
        assertTrue(prefs.getBoolean("isOldUser", false));
        // Clearing the preferences makes the third launch show the notice again.
        prefs.edit().clear().commit();
        MainActivity third = launch().setup().get();
        notice = dialog();
        click(AlertDialog.BUTTON_POSITIVE); // 继续使用
        assertFalse(third.isFinishing());
        assertTrue(prefs.getBoolean("isOldUser", false));
        assertEquals("感谢您提供的信息!", ShadowToast.getTextOfLatestToast());
        launch().setup();
        // With isOldUser stored, a further launch shows no new dialog: the latest dialog is still
        // the third launch's notice.
        assertSame(notice, dialog());
    }

    @Test
    public void progressPromptMovesToTheSavedChapter() {
        bridge.setUserId("1001");
        bridge.setComicId("101");
        // Progress lives in progress/<comic id>.properties under the files directory, with the
        // keys chapterId, page and name.
        PropertiesStore saved = new PropertiesStore(new File(main.getFilesDir(), "progress/101.properties"));
        saved.write("chapterId", "1012");
        saved.write("page", "3");
        saved.write("name", "第2话");
        bridge.checkProgress();
        AlertDialog prompt = dialog();
        assertEquals("存在观看记录", shadowOf(prompt).getTitle().toString());
        // The message is built from the saved name and page.
        assertEquals("读到第2话第3页，是否继续观看?", shadowOf(prompt).getMessage().toString());
        click(AlertDialog.BUTTON_NEGATIVE); // 取消
        assertFalse(prompt.isShowing());
        bridge.checkProgress(); // the same chapter as before: nothing
        assertSame(prompt, dialog());
        // A different saved chapter makes checkProgress prompt again.
        saved.write("chapterId", "1013");
        bridge.checkProgress();
        click(AlertDialog.BUTTON_POSITIVE); // 确定
        assertEquals(1013, bridge.getChapterId());
        // Accepting switches the bridge to the saved chapter and sets progressState to 2.
        assertEquals(2, bridge.progressState);
    }

    @Test
    public void comicPageButtons() {
        View dl = main.findViewById(R.id.dl), ta0 = main.findViewById(R.id.ta0), ta1 = main.findViewById(R.id.ta1);
        assertEquals(View.GONE, dl.getVisibility());
        sw.pushEntryToHistory(HOME + "/info/101.html");
        // Message 0 reads the web view's current URL, here an info page, and shows the comic page
        // buttons.
        send(0);
        assertEquals(View.VISIBLE, dl.getVisibility());
        assertEquals(View.VISIBLE, ta1.getVisibility());
        dl.performClick();
        assertEquals(DlActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        ta0.performClick();
        // Each tab button runs typeAction in the page with its own index.
        assertEquals("javascript:typeAction(0,this);", sw.getLastLoadedUrl());
        ta1.performClick();
        assertEquals("javascript:typeAction(1,this);", sw.getLastLoadedUrl());
        main.findViewById(R.id.top).performClick();
        // The top button scrolls the page through injected script.
        assertTrue(sw.getLastLoadedUrl().contains("window.scrollTo"));
        View my = main.findViewById(R.id.my);
        assertEquals("我的", my.getTooltipText().toString());
        my.performClick();
        idle();
        assertEquals(MyActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
