package top.quadenia.dmzj.activity;

import app.comic.reader.web.view.ComicView;
import top.quadenia.dmzjweb.R;

// SKELETON
public final class DlActivity extends ComicView {
    public boolean loading;
    public int count;

    public DlActivity() {
        super(R.layout.activity_dl, false, 2);
    }

    public int getTotalCount() { return 0; }
}
