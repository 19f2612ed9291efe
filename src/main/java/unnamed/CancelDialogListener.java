/*
 * Dialog button listener whose shared instances, kinds 0 and 1, both cancel the clicked dialog
 * whatever button was pressed; any other kind throws a NullPointerException.
 */
package unnamed;

import android.content.DialogInterface;

public final
class CancelDialogListener implements DialogInterface.OnClickListener {
    /**
     * Only chooses the switch branch, and the two branches behave the same.
     */
    public final int kind;
    public static final CancelDialogListener first = new CancelDialogListener(0);
    public static final CancelDialogListener second = new CancelDialogListener(1);

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch(this.kind) {
            case 0: {
                dialog.cancel();
                return;
            }
            case 1: {
                dialog.cancel();
                return;
            }
            default:
                throw null;
        }
    }


    public CancelDialogListener(int kind) {
        this.kind = kind;
    }
}
