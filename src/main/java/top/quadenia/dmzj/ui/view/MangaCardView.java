package top.quadenia.dmzj.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

// SKELETON
public class MangaCardView extends CardView {
    private String name;
    private int comicId;
    private int pageNumber;

    public MangaCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setName(String name) { this.name = name; }
    public String getName() { return name; }
    public void setHeadImageUrl(String url) { }
    public void setComicId(int id) { this.comicId = id; }
    public int getComicId() { return comicId; }
    public void setStatus(int status) { }
    public void setHaveRead(boolean haveRead) { }
    public void setAppend(String append) { }
    public void setIndex(int index) { }
    public void setPageNumber(int pageNumber) { this.pageNumber = pageNumber; }
    public int getPageNumber() { return pageNumber; }
}
