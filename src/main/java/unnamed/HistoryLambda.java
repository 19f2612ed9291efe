/*
 * Two actions for an entry on the history screen, and both first store the card's page number in
 * ViewMangaActivity.startPage. Kind 0 then starts the download screen with callFrom set to me and
 * progressFromWeb set to true. Kind 1 opens the comic by id and name through ViewerLauncher, with
 * the flags false and true.
 */
package unnamed;

import android.content.Intent;

import app.api.ViewerLauncher;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import top.quadenia.dmzj.activity.DlActivity;
import top.quadenia.dmzj.activity.MyHistoryActivity;
import top.quadenia.dmzj.activity.ViewMangaActivity;
import top.quadenia.dmzj.ui.view.MangaCardView;

public final
class HistoryLambda extends Lambda<Unit> implements Function0<Unit> {
    public final int kind;
    public final Object activity;
    public final Object card;

    @Override
    public final Unit invoke() {
        switch(this.kind) {
            case 0:
                // Written before the launch call in both kinds, so the value travels through a
                // static field, not through an Intent extra.
                ViewMangaActivity.startPage = ((MangaCardView)this.card).getPageNumber();
                ((MyHistoryActivity)this.activity).startActivity(new Intent((MyHistoryActivity)this.activity, DlActivity.class).putExtra("callFrom", "me").putExtra("progressFromWeb", true));
                return Unit.INSTANCE;
            case 1:
                ViewMangaActivity.startPage = ((MangaCardView)this.card).getPageNumber();
                ViewerLauncher.INSTANCE.open((MyHistoryActivity)this.activity, ((MangaCardView)this.card).getComicId(), ((MangaCardView)this.card).getName(), false, true);
                return Unit.INSTANCE;
            default:
                throw null;
        }
    }


    public HistoryLambda(int kind, Object activity, Object card) {
        super(0);
        this.kind = kind;
        this.activity = activity;
        this.card = card;
    }
}
