package top.quadenia.dmzj.activity;

import app.comic.reader.web.view.BaseActivity;

// SKELETON
public final class LatestActivity extends BaseActivity {
    public LatestActivity() {
        super("LatestActivity", 0);
    }

    public static void setSort(LatestActivity activity, int value) { }

    public final class Tab {
        public LatestActivity getOuter() { return LatestActivity.this; }
    }
}
