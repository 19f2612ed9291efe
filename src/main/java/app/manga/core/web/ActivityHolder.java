package app.manga.core.web;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

import top.quadenia.dmzj.activity.MainActivity;
import unnamed.DeleteFileLambda;
import unnamed.WebViewRunnable;

/**
 * The main web view's client. It holds the main screen weakly, shows the page once loaded, runs
 * my.js on it, updates the comic-page buttons and opens chapter pages in the native viewer.
 */
public final class ActivityHolder extends WebViewClient {
    public final WeakReference<MainActivity> activityRef;

    public ActivityHolder(MainActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    // The only form that Android 6 and below call
    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // <home>/view/<comic>/<chapter>.html
        if (url.matches(Pattern.quote(MainActivity.getWebState().getHomeUrl()) + "/view/\\d+/\\d+\\.html")) {
            new DeleteFileLambda(1, url, this, null).invoke();
            return true;
        }
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        MainActivity activity = activityRef.get();
        if (activity != null) activity.runOnUiThread(WebViewRunnable.second);
        WebViewRunnable.first.run();
        // The comic-page buttons follow the page
        if (MainActivity.mainHandler != null) MainActivity.mainHandler.sendEmptyMessage(0);
    }
}
