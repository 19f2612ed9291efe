/*
 * Builds the menu as a vertical column of two buttons, at least width pixels wide. Each click
 * inflates a new dialog_menu view and shows it in an alert whose confirm listener is given that
 * same view. DialogButtonListener kind 0 with the activity handles a comic id, and kind 1 handles
 * the pass code.
 */
package app.manga.core.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import app.ui.ActivityHolder;
import top.quadenia.dmzj.activity.MyActivity;
import top.quadenia.dmzjweb.R;
import unnamed.ActivityLambda;
import unnamed.CancelDialogListener;
import unnamed.DialogButtonListener;

// MyActivity's menu: open a comic by id, or enter the pass code; each asks in a dialog_menu view
public final class MenuDialog extends Dialog {
    public MenuDialog(final MyActivity activity, int width) {
        super(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setMinimumWidth(width);
        Button open = new Button(activity);
        open.setText("打开漫画ID");
        open.setOnClickListener(v -> {
            // A new view is inflated on each click, since a view can have only one parent and an
            // earlier alert may still hold the previous one.
            View view = activity.getLayoutInflater().inflate(R.layout.dialog_menu, null);
            ask(activity, "输入漫画ID", view, new DialogButtonListener(0, new ActivityHolder(activity), view), CancelDialogListener.first);
        });
        layout.addView(open);
        Button code = new Button(activity);
        code.setText("输入激活码");
        code.setOnClickListener(v -> {
            View view = activity.getLayoutInflater().inflate(R.layout.dialog_menu, null);
            // A passed check only sets DigestConfig.timestamp; the callback has nothing more to do
            ask(activity, "输入激活码", view, new DialogButtonListener(1, view, ActivityLambda.second), CancelDialogListener.second);
        });
        layout.addView(code);
        setTitle("菜单");
        setContentView(layout);
    }

    /**
     * Both asks share this builder: the inflated view as content, a confirm button with ok and a
     * cancel button with cancel.
     */
    private static void ask(MyActivity activity, String title, View view, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
        new AlertDialog.Builder(activity).setTitle(title).setView(view).setPositiveButton("确定", ok).setNegativeButton("取消", cancel).show();
    }
}
