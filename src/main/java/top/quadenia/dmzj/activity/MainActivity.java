package top.quadenia.dmzj.activity;

import app.manga.handler.AppState;
import app.fetch.RsaKeys;
import app.comic.reader.web.view.ComicView;
import app.web.bridge.ComicJsBridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;

import top.quadenia.dmzjweb.R;

import y.b.a.b;
import y.b.a.b0.g;
import y.b.a.c0.d;
import y.b.a.s;
import y.b.a.u;
import y.b.a.x.m;
import y.c.a.a.a;
import app.util.collections.c;

/**
 * Start screen hosting the web view. Its static fields are shared with other screens: MyActivity
 * writes targetUrl and posts to mainHandler.
 */
public final class MainActivity extends ComicView {
    public MainActivity() {
        super(R.layout.activity_main, false, 2);
    }

    public static ComicJsBridge webState;
    /**
     * Returns the bridge that onCreate creates. Before onCreate has run the field is null, and
     * this call does not return normally.
     */
    public final static ComicJsBridge getWebState() {
        final ComicJsBridge hm = MainActivity.webState;
        if (hm == null) {
            c.f("hm");
            throw null;
        }
        return hm;
    }
    public static AppState mainHandler;
    public static boolean enabled = true;
    public static String targetUrl;
    public int backPressCount;
    public boolean isFirstLoad;
    public boolean isLoading;
    public HashMap viewCache;

    /**
     * True for the home URL and the top-level section pages. Which section names count depends on
     * the bridge's newHtml flag. A null URL gives false.
     */
    public final boolean isInternalPage(String checkUrl) {
        if (checkUrl != null && (getWebState().newHtml ?
                (c.a(checkUrl, getWebState().getHomeUrl() + '/') ||
                        a.f(checkUrl, "about", false, 2) ||
                        a.f(checkUrl, "classification", false, 2) ||
                        a.f(checkUrl, "ranking", false, 2) ||
                        a.f(checkUrl, "Thematic", false, 2)) :
                (c.a(checkUrl, getWebState().getHomeUrl() + '/') ||
                        a.f(checkUrl, "latest.html", false, 2) ||
                        a.f(checkUrl, "classify.html", false, 2) ||
                        a.f(checkUrl, "rank.html", false, 2) ||
                        a.f(checkUrl, "subjectList.html", false, 2)))) return true;
        return false;
    }

    @Override
    public void onBackPressed() {
        // With the new layout, back goes through the page's own script history. On section pages
        // the WebView history is ignored, so back falls through to the exit prompt. The first
        // press only shows the toast. The counter is reset only on exit, so after one toast the
        // next such press exits.
        if(((WebView)findCachedViewById(R.id.w)).canGoBack() && getWebState().newHtml) ((WebView)findCachedViewById(R.id.w)).loadUrl("javascript:history.go(-1);");
        else if(((WebView)findCachedViewById(R.id.w)).canGoBack() && !isInternalPage(((WebView)findCachedViewById(R.id.w)).getUrl())) ((WebView)findCachedViewById(R.id.w)).goBack();
        else if (this.backPressCount++ < 1) Toast.makeText(this.getApplicationContext(), "再次按下返回键以退出", 0).show();
        else {
            // Reset before exiting so a kept instance starts counting from zero again.
            backPressCount = 0;
            super.onBackPressed();
        }
    }

    @Override
    @SuppressLint({"SetTextI18n", "SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first so that later reads through getWebState, including in onResume, find it
        // set.
        webState = new ComicJsBridge(this);
        // Loading animation, keyed by the app version and the night mode
        u requestManager = b.e(this.getApplicationContext());
        Integer loadingImage = R.drawable.load;
        Objects.requireNonNull(requestManager);
        s drawableRequest = new s(requestManager.b_3, requestManager, Drawable.class, requestManager.c);
        s loadRequest = drawableRequest.w(loadingImage);
        Context context = drawableRequest.B;
        int signatureFlag = y.b.a.c0.a.d;
        ConcurrentMap<String, m> versionKeys = y.b.a.c0.b.a;
        String packageName = context.getPackageName();
        // Version keys are cached per package name, so the PackageInfo query runs only when no key
        // is stored yet.
        m versionKey = y.b.a.c0.b.a.get(packageName);
        if (versionKey == null) {
            PackageInfo packageInfo;
            try {
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                context.getPackageName();
                packageInfo = null;
            }
            // If the package cannot be found, a random UUID is used, so that fallback key differs
            // on every process start.
            String version = packageInfo != null ? String.valueOf(packageInfo.versionCode) : UUID.randomUUID().toString();
            d versionSignature = new d(version);
            // putIfAbsent keeps a key another thread stored first; only when none was there does
            // the new one take effect.
            versionKey = y.b.a.c0.b.a.putIfAbsent(packageName, versionSignature);
            if (versionKey == null) {
                versionKey = versionSignature;
            }
        }
        // Keeps the night-mode bits of uiMode (Configuration.UI_MODE_NIGHT_MASK), so day and night
        // images get different signatures.
        int nightMode = context.getResources().getConfiguration().uiMode & 0x30;
        y.b.a.c0.a resourceSignature = new y.b.a.c0.a(nightMode, versionKey);
        loadRequest.a((g) new g().k(resourceSignature)).u((ImageView) findCachedViewById(R.id.iload));
        (new Thread((Runnable)(new Runnable() {
            @Override
            public final void run() {
                // Loads the PKCS#8 private key from the "ir" asset off the main thread.
                // RsaKeys.privateKey stays unset until this finishes. Any failure is rethrown
                // uncaught on this thread.
                try {
                    Context context = MainActivity.this;
                    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                    InputStream stream = context.getAssets().open("ir");
                    byte[] keyBytes = a.s(stream);
                    RsaKeys.privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            // Rethrows a checked exception without declaring it
            private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                // The cast is erased at runtime, so the original Throwable propagates unchanged
                // even when checked.
                throw (T) thrown;
            }
        }))).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is created once and kept statically. activityRef is refreshed on every
        // resume so it points at the current instance without holding it alive.
        if (mainHandler == null) mainHandler = new AppState();
        AppState.activityRef = new WeakReference<>(this);
        Handler handler = mainHandler;
        if (handler != null) {
            // Messages are queued in this order: 0, -1, then 0 again.
            handler.sendEmptyMessage(0);
        }

        handler = mainHandler;
        if (handler != null) {
            handler.sendEmptyMessage(-1);
        }

        WebView webView = (WebView)this.findCachedViewById(R.id.w);
        c.c(webView, "w");
        webView.getUrl();
        handler = mainHandler;
        if (handler != null) {
            handler.sendEmptyMessage(0);
        }

        WebView currentView = (WebView)this.findCachedViewById(R.id.w);
        c.c(currentView, "w");
        String url = currentView.getUrl();
        if (url != null) {
            StringBuilder infoPrefix = new StringBuilder();
            // When the current URL passes the prefix test against home + "/info", progressState is
            // set to 1.
            if (a.A(url, infoPrefix.append(getWebState().getHomeUrl()).append("/info").toString(), false, 2)) {
                getWebState().progressState = 1;
            }
        }

        final ComicJsBridge state = getWebState();
        // Re-runs the stored script in the bridge's web view on every resume, but only when both
        // exist.
        final String script = state.scriptSource;
        if (script != null) {
            final WebView wv = state.getWebView();
            if (wv != null) {
                wv.loadUrl(script);
            }
        }
    }

    @Override
    public View findCachedViewById(int id) {
        // Views are found once and cached by id. A missing id caches null, so it is searched again
        // on each call.
        if (this.viewCache == null)
            this.viewCache = new HashMap();
        View view = (View) this.viewCache.get(id);
        if (view == null)
        {
            view = this.findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }
}
