package top.quadenia.dmzj.activity;

import app.comic.reader.web.view.BaseActivity;

// SKELETON
public final class MyHistoryActivity extends BaseActivity {
    public MyHistoryActivity() {
        super("MyHistoryActivity", 3);
    }
}
