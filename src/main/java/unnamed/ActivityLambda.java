/*
 * Supplies three shared no-argument callbacks as singletons, each picked by its kind. Kind 0 opens
 * the comic whose id the web bridge currently holds, using the main activity reached through
 * AppState's weak reference. Kinds 1 and 2 do nothing and just return Unit, and any other kind
 * throws a NullPointerException.
 */
package unnamed;

import java.lang.ref.WeakReference;

import app.manga.handler.AppState;
import app.api.ViewerLauncher;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import top.quadenia.dmzj.activity.MainActivity;

public final
class ActivityLambda extends Lambda<Unit> implements Function0<Unit> {
    /**
     * Selects the branch in invoke and is fixed at construction, so each singleton runs the same
     * branch every time.
     */
    public final int kind;
    public static final ActivityLambda first = new ActivityLambda(0);
    public static final ActivityLambda second = new ActivityLambda(1);
    public static final ActivityLambda third = new ActivityLambda(2);

    @Override
    public final Unit invoke() {
        switch(this.kind) {
            case 0: {
                // A null reference and a cleared one both end the call quietly.
                WeakReference ref = AppState.activityRef;
                if (ref != null) {
                    MainActivity activity = (MainActivity) ref.get();
                    // Skipped once the main activity is gone; otherwise opens the comic currently
                    // held in the bridge with an empty name.
                    if (activity != null) {
                        ViewerLauncher launcher = ViewerLauncher.INSTANCE;
                        launcher.open(activity, MainActivity.getWebState().currentComicId(), "", false, false);
                    }
                }

                return Unit.INSTANCE;
            }
            case 1: {
                return Unit.INSTANCE;
            }
            case 2: {
                return Unit.INSTANCE;
            }
            default:
                throw null;
        }
    }


    public ActivityLambda(int kind) {
        super(0);
        this.kind = kind;
    }
}
