/*
 * Actions on a viewer activity. Kind 0 refreshes it, kind 1 first clears the static
 * MainActivity.enabled flag and then refreshes, and kind 2 finishes it. Other kinds throw a
 * NullPointerException.
 */
package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import top.quadenia.dmzj.activity.MainActivity;
import top.quadenia.dmzj.activity.ViewMangaActivity;

public final
class ViewMangaLambda extends Lambda<Unit> implements Function0<Unit> {
    public final int kind;
    /**
     * The ViewMangaActivity being acted on; every branch casts to it.
     */
    public final Object activity;

    @Override
    public final Unit invoke() {
        ViewMangaActivity viewer;
        switch(this.kind) {
            case 0:
                viewer = (ViewMangaActivity) this.activity;
                viewer.refresh();
                return Unit.INSTANCE;
            case 1:
                // Cleared before the refresh call, so the flag is already false when the refresh
                // runs.
                MainActivity.enabled = false;
                viewer = (ViewMangaActivity) this.activity;
                viewer.refresh();
                return Unit.INSTANCE;
            case 2:
                ((ViewMangaActivity) this.activity).finish();
                return Unit.INSTANCE;
            default:
                throw null;
        }
    }


    public ViewMangaLambda(int kind, Object activity) {
        super(0);
        this.kind = kind;
        this.activity = activity;
    }
}
