/*
 * Two shared click listeners for the main screen. Kind 0 sends message 6 to the main activity's
 * static handler when that handler exists. Kind 1 runs a script in the bridge's web view that
 * animates the page upward. Other kinds throw a NullPointerException.
 */
package unnamed;

import android.os.Handler;
import android.view.View;
import android.webkit.WebView;

import top.quadenia.dmzj.activity.MainActivity;

public final
class ScrollClickListener implements View.OnClickListener {
    public final int kind;
    public static final ScrollClickListener first = new ScrollClickListener(0);
    public static final ScrollClickListener second = new ScrollClickListener(1);

    @Override
    public final void onClick(View view) {
        switch(this.kind) {
            case 0: {
                Handler handler = MainActivity.mainHandler;
                if (handler != null) {
                    handler.sendEmptyMessage(6);
                }
                return;
            }
            case 1: {
                // Smoothly scroll the page back to the top
                WebView web = MainActivity.getWebState().getWebView(); if (web != null)
                {
                    // Each animation frame keeps four fifths of the remaining offset, so 1000
                    // becomes 800, then 640, and so on until the offset reads 0.
                    String script = "javascript:(function smoothscroll(){\n    var currentScroll = document.documentElement.scrollTop || document.body.scrollTop;\n    if (currentScroll > 0) {\n         window.requestAnimationFrame(smoothscroll);\n         window.scrollTo (0,currentScroll - (currentScroll/5));\n    }\n})();";
                    web.loadUrl(script);
                }
                return;
            }
            default:
                throw null;
        }
    }


    public ScrollClickListener(int kind) {
        this.kind = kind;
    }
}
