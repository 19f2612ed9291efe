/*
 * Hosts the main WebView screen and the state other screens share through static fields. onCreate
 * builds the ComicJsBridge that getWebState returns, exposes it to page scripts as "hm" and loads
 * an RSA private key from assets on a background thread. onResume creates the static AppState
 * handler once, points it at this instance and posts it a fixed sequence of messages. Back presses
 * go through page or WebView history before a two-press exit.
 */
package top.quadenia.dmzj.activity;

import app.manga.handler.AppState;
import app.fetch.RsaKeys;
import app.comic.reader.web.view.ComicView;
import app.web.bridge.ComicJsBridge;
import app.manga.core.web.ActivityHolder;
import ui.compat.TooltipCompat;
import unnamed.ScrollClickListener;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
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

import top.quadenia.dmzjweb.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.AndroidResourceSignature;

import kotlin.io.ByteStreamsKt;
import kotlin.jvm.internal.Intrinsics;

public final class MainActivity extends ComicView {
    public MainActivity() {
        super(R.layout.activity_main, false, ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    public static ComicJsBridge webState;
    /**
     * Throws if onCreate has not yet assigned webState; the helper never returns, and the throw
     * after it only ends the branch for the compiler.
     */
    public final static ComicJsBridge getWebState() {
        final ComicJsBridge hm = MainActivity.webState;
        if (hm == null) {
            Intrinsics.throwUninitializedPropertyAccessException("hm");
            throw null;
        }
        return hm;
    }
    /**
     * Created on the first onResume and kept across instances; MyActivity posts message 3 to it
     * after setting targetUrl.
     */
    public static AppState mainHandler;
    public static boolean enabled = true;
    public static String targetUrl;
    public int backPressCount;
    public boolean isFirstLoad;
    public boolean isLoading;
    public boolean comicLoaded;
    public HashMap viewCache;

    /**
     * Null gives false. Which substrings count depends on the bridge's newHtml flag; in both cases
     * the home URL H matches only as H + "/", not as H alone.
     */
    public final boolean isInternalPage(String checkUrl) {
        if (checkUrl != null && (getWebState().newHtml ?
                (Intrinsics.areEqual(checkUrl, getWebState().getHomeUrl() + '/') ||
                        checkUrl.contains("about") ||
                        checkUrl.contains("classification") ||
                        checkUrl.contains("ranking") ||
                        checkUrl.contains("Thematic")) :
                (Intrinsics.areEqual(checkUrl, getWebState().getHomeUrl() + '/') ||
                        checkUrl.contains("latest.html") ||
                        checkUrl.contains("classify.html") ||
                        checkUrl.contains("rank.html") ||
                        checkUrl.contains("subjectList.html")))) return true;
        return false;
    }

    @Override
    public void onBackPressed() {
        // With newHtml, back runs history.go(-1) in the page; otherwise WebView history is used
        // only off internal pages. From count 0, the first exit-branch press shows the toast and
        // leaves 1; the next one resets to 0 and exits.
        if(((WebView)findCachedViewById(R.id.w)).canGoBack() && getWebState().newHtml) ((WebView)findCachedViewById(R.id.w)).loadUrl("javascript:history.go(-1);");
        else if(((WebView)findCachedViewById(R.id.w)).canGoBack() && !isInternalPage(((WebView)findCachedViewById(R.id.w)).getUrl())) ((WebView)findCachedViewById(R.id.w)).goBack();
        else if (this.backPressCount++ < 1) Toast.makeText(this.getApplicationContext(), "再次按下返回键以退出", Toast.LENGTH_SHORT).show();
        else {
            backPressCount = 0;
            super.onBackPressed();
        }
    }

    @Override
    @SuppressLint({"SetTextI18n", "SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built before the WebView setup because the next lines register it as the "hm" interface.
        webState = new ComicJsBridge(this);
        WebView web = (WebView) findCachedViewById(R.id.w);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(webState, "hm");
        web.setWebViewClient(new ActivityHolder(this));
        findCachedViewById(R.id.my).setOnClickListener(ScrollClickListener.first);
        TooltipCompat.setTooltip(findCachedViewById(R.id.my), "我的");
        findCachedViewById(R.id.top).setOnClickListener(ScrollClickListener.second);
        // Loading animation, keyed by the app version and the night mode
        Glide.with(getApplicationContext()).load(R.drawable.load).apply(RequestOptions.signatureOf(AndroidResourceSignature.obtain(this))).into((ImageView) findCachedViewById(R.id.iload));
        new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    Context context = MainActivity.this;
                    // The "ir" asset is read as PKCS#8 bytes; any failure is rethrown on this
                    // thread and never reaches the UI.
                    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                    try (InputStream stream = context.getAssets().open("ir")) {
                        byte[] keyBytes = ByteStreamsKt.readBytes(stream);
                        RsaKeys.privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            // Rethrows a checked exception without declaring it
            private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                // The unchecked cast lets a checked exception leave run undeclared; the method
                // never returns, so its return type only makes throw sneakyThrow(...) compile.
                throw (T) thrown;
            }
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mainHandler == null) mainHandler = new AppState();
        // Refreshed on every resume so it tracks the current instance without keeping it alive.
        AppState.activityRef = new WeakReference<>(this);
        Handler handler = mainHandler;
        if (handler != null) {
            handler.sendEmptyMessage(0);
        }

        handler = mainHandler;
        if (handler != null) {
            handler.sendEmptyMessage(-1);
        }

        WebView webView = (WebView)this.findCachedViewById(R.id.w);
        Intrinsics.checkNotNullExpressionValue(webView, "w");
        webView.getUrl();
        handler = mainHandler;
        if (handler != null) {
            handler.sendEmptyMessage(0);
        }

        WebView currentView = (WebView)this.findCachedViewById(R.id.w);
        Intrinsics.checkNotNullExpressionValue(currentView, "w");
        String url = currentView.getUrl();
        if (url != null) {
            StringBuilder infoPrefix = new StringBuilder();
            // Pages under home + "/info" set progressState to 1.
            if (url.startsWith(infoPrefix.append(getWebState().getHomeUrl()).append("/info").toString())) {
                getWebState().progressState = 1;
            }
        }

        final ComicJsBridge state = getWebState();
        final String script = state.scriptSource;
        // The bridge's pending script is loaded into its own WebView only when both exist.
        if (script != null) {
            final WebView wv = state.getWebView();
            if (wv != null) {
                wv.loadUrl(script);
            }
        }
    }

    @Override
    public View findCachedViewById(int id) {
        // Views are cached by boxed id; an id that finds nothing stores null and is looked up
        // again on the next call.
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
