/*
 * Click handler whose owner type depends on kind, as the class comment lists. Kinds 0, 1 and 2
 * read the label from the tic view inside rc1, rc2 or rc3 of the owning MyActivity and request
 * chapters for it with the matching index. Kind 3 scrolls a comic view's mys scroll view to the
 * top, kind 4 passes on a back press and kind 5 invokes a callback. Other kinds throw a
 * NullPointerException.
 */
package unnamed;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import app.manga.core.activity.TabOwner;
import app.comic.reader.web.view.ComicView;
import kotlin.jvm.functions.Function0;
import top.quadenia.dmzj.activity.MyActivity;
import top.quadenia.dmzjweb.R;

/**
 * owner type depends on kind: TabOwner for 0 to 2, ComicView for 3, ComicView for 4, a
 * Function0 for 5.
 */
public final
class TabClickListener implements View.OnClickListener {
    public final int kind;
    public final Object owner;

    @Override
    public final void onClick(View view) {
        switch(this.kind) {
            case 0: {
                MyActivity myActivity = ((TabOwner) this.owner).holder.activity;
                View rc1 = myActivity.findCachedViewById(R.id.rc1);
                TextView tic = (TextView) rc1.findViewById(R.id.tic);
                // The index passed matches the row that was read: rc1 gives 0, rc2 gives 1 and rc3
                // gives 2.
                MyActivity.requestChapters(myActivity, tic.getText().toString(), 0);
                return;
            }
            case 1: {
                MyActivity myActivity = ((TabOwner) this.owner).holder.activity;
                View rc2 = myActivity.findCachedViewById(R.id.rc2);
                TextView tic = (TextView) rc2.findViewById(R.id.tic);
                MyActivity.requestChapters(myActivity, tic.getText().toString(), 1);
                return;
            }
            case 2: {
                MyActivity myActivity = ((TabOwner) this.owner).holder.activity;
                View rc3 = myActivity.findCachedViewById(R.id.rc3);
                TextView tic = (TextView) rc3.findViewById(R.id.tic);
                MyActivity.requestChapters(myActivity, tic.getText().toString(), 2);
                return;
            }
            case 3: {
                ((ScrollView) ((ComicView) this.owner).findCachedViewById(R.id.mys)).fullScroll(View.FOCUS_UP);
                return;
            }
            case 4: {
                ((ComicView) this.owner).onBackPressed();
                return;
            }
            case 5: {
                ((Function0<?>) this.owner).invoke();
                return;
            }
            default:
                throw null;
        }
    }


    public TabClickListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }
}
