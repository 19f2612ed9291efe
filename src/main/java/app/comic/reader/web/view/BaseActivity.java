package app.comic.reader.web.view;

import java.io.File;

import top.quadenia.dmzjweb.R;

// SKELETON
public abstract class BaseActivity extends ComicView {
    public final String title;
    public final int kind;

    public BaseActivity(String title, int kind) {
        super(R.layout.activity_list, false, 2);
        this.title = title;
        this.kind = kind;
    }

    public static long getDirSize(File dir) { return 0; }
    public static void removeFile(File file) { }
    public static void setRefreshing(BaseActivity activity, boolean refreshing) { }
}
