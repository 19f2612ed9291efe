package top.quadenia.dmzj.activity;

import app.comic.reader.web.view.BaseActivity;

import android.view.View;

import java.util.HashMap;

/**
 * Download-marks screen. The title says already-downloaded items are excluded. Missing view ids
 * are searched again on each call.
 */
public final class MyDlMarkActivity extends BaseActivity {
    public HashMap viewCache;

    public MyDlMarkActivity() {
        super("下载标记(不含已下载)", 2);
    }

    @Override
    public View findCachedViewById(int id) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View) viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }
}
