package top.quadenia.dmzj.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import top.quadenia.dmzjweb.R;

// A comic card of the lists (layout card_surface): cover cim, name cin, append text cia, read state cir
public class MangaCardView extends CardView {
    private String name;
    private String headImageUrl;
    private int comicId;
    private int status;
    private int index;
    private int pageNumber;

    public MangaCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setName(String name) {
        this.name = name;
        ((TextView) findViewById(R.id.cin)).setText(name);
    }
    public String getName() { return name; }
    // The cover itself is loaded by whoever shows the card (ChapterCardRunnable)
    public void setHeadImageUrl(String url) { this.headImageUrl = url; }
    public void setComicId(int id) { this.comicId = id; }
    public int getComicId() { return comicId; }
    public void setStatus(int status) { this.status = status; }
    public void setHaveRead(boolean haveRead) {
        ((TextView) findViewById(R.id.cir)).setText(haveRead ? "已读" : "未读");
    }
    public void setAppend(String append) {
        ((TextView) findViewById(R.id.cia)).setText(append);
    }
    public void setIndex(int index) { this.index = index; }
    public void setPageNumber(int pageNumber) { this.pageNumber = pageNumber; }
    public int getPageNumber() { return pageNumber; }
}
