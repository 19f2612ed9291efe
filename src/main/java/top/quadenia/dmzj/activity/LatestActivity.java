/*
 * Lists the latest updates from the API's latest/<sort> path. Each tab's DispatchLambda gets the
 * shared Tab, which exposes this activity, and onCreate loads sort 1 at start.
 */
package top.quadenia.dmzj.activity;

import app.api.MangaApi;
import app.comic.reader.web.view.BaseActivity;

import android.os.Bundle;

import unnamed.DispatchLambda;

/**
 * The latest updates, one sort at a time: 1, 100 or 0, switched by the tabs.
 */
public final class LatestActivity extends BaseActivity {
    public int sort = 1;

    public LatestActivity() {
        super("最新更新", 0);
    }

    /**
     * Stores the sort and reloads the list; for example, 100 builds the path latest/100 with a
     * page= query.
     */
    public static void setSort(LatestActivity activity, int value) {
        activity.sort = value;
        activity.load(MangaApi.INSTANCE.apiUrl("latest/" + value, "page="));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tab tab = new Tab();
        addTab("原创", new DispatchLambda(0, tab));
        addTab("全部", new DispatchLambda(1, tab));
        addTab("译制", new DispatchLambda(2, tab));
        setSort(this, sort);
    }

    public final class Tab {
        public LatestActivity getOuter() { return LatestActivity.this; }
    }
}
