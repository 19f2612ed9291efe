package top.quadenia.dmzj.activity;

import app.comic.reader.web.view.BaseActivity;

// SKELETON
public final class MyRecActivity extends BaseActivity {
    public MyRecActivity() {
        super("MyRecActivity", 0);
    }

    public static void setCategory(MyRecActivity activity, int value) { }

    public final class Pager {
        public MyRecActivity getOuter() { return MyRecActivity.this; }
    }
}
