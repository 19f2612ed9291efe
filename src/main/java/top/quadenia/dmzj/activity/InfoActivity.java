package top.quadenia.dmzj.activity;

import app.comic.reader.web.view.BaseActivity;

// SKELETON
public final class InfoActivity extends BaseActivity {
    public InfoActivity() {
        super("InfoActivity", 3);
    }
}
