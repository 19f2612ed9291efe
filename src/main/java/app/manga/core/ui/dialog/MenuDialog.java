package app.manga.core.ui.dialog;

import android.app.Dialog;

import top.quadenia.dmzj.activity.MyActivity;

// SKELETON
public final class MenuDialog extends Dialog {
    public MenuDialog(MyActivity activity, int width) {
        super(activity);
    }
}
