/*
 * Lists recommendations from recommend/list one category at a time. Each of the three tabs gets a
 * DispatchLambda with the shared Pager, which exposes this activity, and onCreate loads category
 * 2.
 */
package top.quadenia.dmzj.activity;

import app.api.MangaApi;
import app.comic.reader.web.view.BaseActivity;

import android.os.Bundle;

import unnamed.DispatchLambda;

/**
 * Recommendations in categories 2, 3 and 4, switched by the tabs.
 */
public final class MyRecActivity extends BaseActivity {
    public int category = 2;

    public MyRecActivity() {
        super("推荐", 0);
    }

    /**
     * Stores the category and reloads the list; for example, 3 builds the query category=3&page=.
     */
    public static void setCategory(MyRecActivity activity, int value) {
        activity.category = value;
        activity.load(MangaApi.INSTANCE.apiUrl("recommend/list", "category=" + value + "&page="));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Pager pager = new Pager();
        addTab("热门", new DispatchLambda(6, pager));
        addTab("连载", new DispatchLambda(7, pager));
        addTab("完结", new DispatchLambda(8, pager));
        setCategory(this, category);
    }

    public final class Pager {
        public MyRecActivity getOuter() { return MyRecActivity.this; }
    }
}
