/*
 * Two shared runnables for the main screen's web view. Kind 0 loads the bridge's stored
 * scriptSource into its web view when both are present. Kind 1 makes the main activity's web view
 * visible and removes its progress bar. Other kinds throw a NullPointerException.
 */
package unnamed;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;

import app.manga.handler.AppState;
import app.web.bridge.ComicJsBridge;
import top.quadenia.dmzj.activity.MainActivity;
import top.quadenia.dmzjweb.R;

public final
class WebViewRunnable implements Runnable {
    public final int kind;
    public static final WebViewRunnable first = new WebViewRunnable(0);
    public static final WebViewRunnable second = new WebViewRunnable(1);

    @Override
    public final void run() {
        switch(this.kind) {
            case 0: {
                ComicJsBridge state = MainActivity.getWebState();
                // A null script leaves the page untouched, and a non-null one goes to loadUrl
                // unchanged.
                String string = state.scriptSource;
                if (string != null) {
                    WebView web = state.getWebView(); if (web != null) {
                        web.loadUrl(string);
                    }
                }

                return;
            }
            case 1: {
                // Show the web view and hide the progress bar
                WeakReference ref = AppState.activityRef;
                ProgressBar pw = null;
                if (ref != null) {
                    MainActivity mainActivity = (MainActivity)ref.get();
                    if (mainActivity != null) {
                        // The web view is shown first; if the activity is gone, neither view
                        // changes.
                        WebView web = (WebView) mainActivity.findCachedViewById(R.id.w); if (web != null) {
                            web.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // The weak reference is read again for the second step, so each step checks on its
                // own and can run even when the other found nothing.
                ref = AppState.activityRef;
                if (ref != null) {
                    MainActivity mainActivity = (MainActivity)ref.get();
                    if (mainActivity != null) {
                        pw = (ProgressBar) mainActivity.findCachedViewById(R.id.pw); if (pw != null) {
                            // GONE, so the bar also frees its layout space.
                            pw.setVisibility(View.GONE);
                        }
                    }
                }

                return;
            }
            default:
                throw null;
        }
    }


    public WebViewRunnable(int kind) {
        this.kind = kind;
    }
}
