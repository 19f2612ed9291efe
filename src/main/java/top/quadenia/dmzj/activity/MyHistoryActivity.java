/*
 * Rebuilds the history list from the progress folder on every refresh: each saved comic with a
 * page gets one card, which reads on when clicked and opens the comic through the bridge on a long
 * press.
 */
package top.quadenia.dmzj.activity;

import app.comic.reader.web.view.BaseActivity;
import app.fetch.PropertiesStore;

import java.io.File;

import top.quadenia.dmzj.ui.view.MangaCardView;
import unnamed.HistoryLambda;
import unnamed.TabClickListener;

/**
 * The comics with saved progress (progress/<comicId>.properties): a click reads on at the saved
 * page, a long press opens the chapter list.
 */
public final class MyHistoryActivity extends BaseActivity {
    public MyHistoryActivity() {
        super("历史记录", 3);
    }

    @Override
    protected void refresh() {
        cards().removeAllViews();
        // listFiles returns null when the folder does not exist yet, and then the list stays
        // empty.
        File[] files = new File(getFilesDir(), "progress").listFiles();
        if (files == null) return;
        for (File file : files) {
            PropertiesStore props = new PropertiesStore(file);
            String page = props.read("page");
            // An unset page reads as "null", and such a file gets no card.
            if (page.equals("null")) continue;
            // The comic id is the file name without its suffix, so 57.properties gives 57; a name
            // that is not a number throws.
            final MangaCardView card = addCard(props.read("comic"), Integer.parseInt(file.getName().replace(".properties", "")),
                    "\n" + props.read("name") + " 第" + page + "页");
            // The saved page is kept on the card as a number.
            card.setPageNumber(Integer.parseInt(page));
            card.setOnClickListener(new TabClickListener(5, new HistoryLambda(1, this, card)));
            card.setOnLongClickListener(v -> {
                // The bridge opens the comic with a HistoryLambda bound to this card.
                MainActivity.getWebState().openComic(card.getName(), card.getComicId(), false, new HistoryLambda(0, this, card), null);
                return true;
            });
        }
    }
}
