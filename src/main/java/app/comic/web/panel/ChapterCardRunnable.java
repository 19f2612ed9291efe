/*
 * Turns one list entry into a visible card: run fills the card inside view, starts the cover load
 * and appends view to the panel activity's ltbtn list. Because it touches views, it has to run on
 * the UI thread.
 */
package app.comic.web.panel;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;

import app.api.MangaApi;
import app.manga.core.ui.template.CardController;
import top.quadenia.dmzj.ui.view.MangaCardView;
import top.quadenia.dmzjweb.R;
import unnamed.ChapterClickListener;

// Fills one card on the UI thread and adds it to the list; a click opens its comic
public final class ChapterCardRunnable implements Runnable {
    public final View view;
    public final ChapterPanel panel;
    public final String name;
    public final String headImageUrl;
    public final boolean haveRead;
    public final String append;

    public ChapterCardRunnable(View view, ChapterPanel panel, String name, String headImageUrl, int comicId, int status, boolean haveRead, String append) {
        this.view = view;
        this.panel = panel;
        this.name = name;
        this.headImageUrl = headImageUrl;
        this.haveRead = haveRead;
        this.append = append;
    }

    @Override
    public void run() {
        MangaCardView card = view.findViewById(R.id.cic);
        card.setName(name);
        card.setAppend(append);
        card.setHaveRead(haveRead);
        // The cover is fetched with the API's referer headers, and Glide ties the load to the
        // application context rather than the activity.
        Glide.with(panel.activity.getApplicationContext()).load(new GlideUrl(headImageUrl, MangaApi.INSTANCE.getRefererHeaders())).into((ImageView) card.findViewById(R.id.cim));
        // Kind 1, with a CardController over the panel's task, handles the click.
        card.setOnClickListener(new ChapterClickListener(1, new CardController(panel.task), card));
        ((LinearLayout) panel.activity.findViewById(R.id.ltbtn)).addView(view);
    }
}
