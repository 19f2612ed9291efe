/*
 * Click handler for the personal menu; every branch expects activity to be a MyActivity. Kinds 0
 * to 5 each start one screen: downloads, recommendations, history, latest, download marks and
 * info. Kind 6 posts a message to the main activity's handler, 2 when the uid is positive and 9
 * otherwise, then closes this screen. Kind 7 shows a menu dialog that is created once and then
 * reused. Other kinds throw a NullPointerException.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.view.View;

import app.manga.core.ui.dialog.MenuDialog;
import top.quadenia.dmzj.activity.InfoActivity;
import top.quadenia.dmzj.activity.LatestActivity;
import top.quadenia.dmzj.activity.MainActivity;
import top.quadenia.dmzj.activity.MyActivity;
import top.quadenia.dmzj.activity.MyDlActivity;
import top.quadenia.dmzj.activity.MyDlMarkActivity;
import top.quadenia.dmzj.activity.MyHistoryActivity;
import top.quadenia.dmzj.activity.MyRecActivity;
import top.quadenia.dmzjweb.R;

public final
class MenuClickListener implements View.OnClickListener {
    public final int kind;
    public final Object activity;

    @Override
    public final void onClick(View view) {
        switch(this.kind) {
            case 0: {
                Activity myActivity = (MyActivity) this.activity;
                myActivity.startActivity(new Intent((MyActivity) this.activity, MyDlActivity.class));
                return;
            }
            case 1: {
                Activity myActivity = (MyActivity) this.activity;
                myActivity.startActivity(new Intent((MyActivity) this.activity, MyRecActivity.class));
                return;
            }
            case 2: {
                Activity myActivity = (MyActivity) this.activity;
                myActivity.startActivity(new Intent((MyActivity) this.activity, MyHistoryActivity.class));
                return;
            }
            case 3: {
                Activity myActivity = (MyActivity) this.activity;
                myActivity.startActivity(new Intent((MyActivity) this.activity, LatestActivity.class));
                return;
            }
            case 4: {
                Activity myActivity = (MyActivity) this.activity;
                myActivity.startActivity(new Intent((MyActivity) this.activity, MyDlMarkActivity.class));
                return;
            }
            case 5: {
                Activity myActivity = (MyActivity) this.activity;
                myActivity.startActivity(new Intent((MyActivity) this.activity, InfoActivity.class));
                return;
            }
            case 6: {
                int what;
                Handler handler;
                // Only a uid greater than 0 selects message 2; a uid of 0 or below selects 9.
                if (MainActivity.getWebState().getUid() > 0) {
                    // The handler is static and may be null; then no message is sent, but the
                    // screen still finishes on both branches.
                    handler = MainActivity.mainHandler;
                    if (handler != null) {
                        what = 2;
                        handler.sendEmptyMessage(what);
                    }
                }
                else {
                    handler = MainActivity.mainHandler;
                    if (handler != null) {
                        what = 9;
                        handler.sendEmptyMessage(what);
                    }
                }

                ((MyActivity)this.activity).finish();
                return;
            }
            case 7: {
                MyActivity myActivity = (MyActivity) this.activity;
                // The dialog is created on the first click only and kept on the activity, so later
                // clicks reuse it with the width measured that first time.
                if (myActivity.dialog == null) {
                    View rc1 = ((MyActivity) this.activity).findCachedViewById(R.id.rc1);
                    // getWidth returns 0 before layout, and because the dialog is cached, a width
                    // read that early would stay.
                    int width = rc1.getWidth();
                    myActivity.dialog = new MenuDialog((MyActivity) this.activity, width);
                }

                Dialog dialog1 = ((MyActivity) this.activity).dialog;
                // Checked again because the field is read back from the activity, not from the
                // local that was just assigned.
                if (dialog1 != null) {
                    dialog1.show();
                }


                return;
            }
            default:
                throw null;
        }
    }


    public MenuClickListener(int kind, Object activity) {
        this.kind = kind;
        this.activity = activity;
    }
}
