package top.quadenia.dmzj.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

// SKELETON
public class ChapterToggleButton extends ToggleButton {
    public ChapterToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CharSequence getChapterName() { return getTextOn(); }
}
