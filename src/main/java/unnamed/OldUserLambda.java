/*
 * Callbacks that act on the main activity and a stored isOldUser flag. Kind 0 only closes the
 * activity, kind 1 sets isOldUser to true in the bridge's preferences and then closes it, and kind
 * 2 sets the flag without closing. Other kinds throw a NullPointerException.
 */
package unnamed;

import android.content.SharedPreferences;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import top.quadenia.dmzj.activity.MainActivity;

public final
class OldUserLambda extends Lambda<Unit> implements Function0<Unit> {
    public final int kind;
    public final Object activity;

    @Override
    public final Unit invoke() {
        SharedPreferences.Editor prefsEditor;
        switch(this.kind) {
            case 0:
                ((MainActivity)this.activity).finish();
                return Unit.INSTANCE;
            case 1:
                prefsEditor = MainActivity.getWebState().getPreferences().edit();
                prefsEditor.putBoolean("isOldUser", true);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so finishing right after it does not wait on storage.
                prefsEditor.apply();
                ((MainActivity)this.activity).finish();
                return Unit.INSTANCE;
            case 2:
                prefsEditor = MainActivity.getWebState().getPreferences().edit();
                prefsEditor.putBoolean("isOldUser", true);
                prefsEditor.apply();
                return Unit.INSTANCE;
            default:
                throw null;
        }
    }


    public OldUserLambda(int kind, Object activity) {
        super(0);
        this.kind = kind;
        this.activity = activity;
    }
}
