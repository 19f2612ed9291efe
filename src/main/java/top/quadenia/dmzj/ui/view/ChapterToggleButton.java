package top.quadenia.dmzj.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * A chapter's button: it shows the chapter name whether checked or not.
 */
public class ChapterToggleButton extends ToggleButton {
    public CharSequence chapterName;

    public ChapterToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CharSequence getChapterName() { return this.chapterName; }

    public void setChapterName(CharSequence name) {
        this.chapterName = name;
        setTextOn(name);
        setTextOff(name);
        setText(name);
    }
}
