/*
 * One no-argument callback type that covers twenty-one small actions, each chosen by kind and
 * given one target whose type the class comment lists. The actions set sort or category on the
 * latest and recommendation screens, start the download screen, run page scripts in a web view,
 * open a URL in the viewer, or toggle a refreshing indicator. Others show a thanks toast, forward
 * to another callback or raise a flag on the web bridge. Any kind outside 0 to 20 throws a
 * NullPointerException.
 */
package unnamed;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import app.comic.reader.web.view.BaseActivity;
import app.manga.handler.AppState;
import app.manga.core.ui.template.LibraryRef;
import app.ui.ActivityHolder;
import app.web.bridge.ComicJsBridge;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import top.quadenia.dmzj.activity.DlActivity;
import top.quadenia.dmzj.activity.LatestActivity;
import top.quadenia.dmzj.activity.LatestActivity.Tab;
import top.quadenia.dmzj.activity.MainActivity;
import top.quadenia.dmzj.activity.MyRecActivity;
import top.quadenia.dmzj.activity.MyRecActivity.Pager;
import top.quadenia.dmzj.activity.ViewMangaActivity;
import top.quadenia.dmzjweb.R;

/**
 * target type depends on kind: Tab for 0 to 2, ActivityHolder for 3 to 5, Pager for 6 to 8, a URL
 * string for 9, LibraryRef for 10 and 11, BaseActivity for 12 to 14,
 * MainActivity for 15, Function0 for 16 to 19, ComicJsBridge for 20.
 */
public final
class DispatchLambda extends Lambda<Unit> implements Function0<Unit> {
    /**
     * Chosen at construction and never changed, so one instance always performs the same action.
     */
    public final int kind;
    public final Object target;

    @Override
    public final Unit invoke() {
        switch(this.kind) {
            case 0:
                // Kinds 0, 1 and 2 differ only in the sort value they pass: 1, 100 and 0.
                LatestActivity.setSort(((Tab)this.target).getOuter(), 1);
                return Unit.INSTANCE;
            case 1:
                LatestActivity.setSort(((Tab)this.target).getOuter(), 100);
                return Unit.INSTANCE;
            case 2:
                LatestActivity.setSort(((Tab)this.target).getOuter(), 0);
                return Unit.INSTANCE;
            case 3:
                ((ActivityHolder)this.target).activity.startActivity(new Intent(((ActivityHolder)this.target).activity, DlActivity.class));
                return Unit.INSTANCE;
            case 4: {
                // The cached lookup can return null, and then the script is skipped.
                WebView web = (WebView) ((ActivityHolder)this.target).activity.findCachedViewById(R.id.w);
                if (web != null) {
                    // Kinds 4 and 5 run the page function typeAction with 0 and 1 respectively.
                    web.loadUrl("javascript:typeAction(0,this);");
                }

                return Unit.INSTANCE;
            }
            case 5: {
                WebView web = (WebView) ((ActivityHolder)this.target).activity.findCachedViewById(R.id.w);
                if (web != null) {
                    web.loadUrl("javascript:typeAction(1,this);");
                }

                return Unit.INSTANCE;
            }
            case 6:
                // Kinds 6, 7 and 8 pick categories 2, 3 and 4.
                MyRecActivity.setCategory(((Pager)this.target).getOuter(), 2);
                return Unit.INSTANCE;
            case 7:
                MyRecActivity.setCategory(((Pager)this.target).getOuter(), 3);
                return Unit.INSTANCE;
            case 8:
                MyRecActivity.setCategory(((Pager)this.target).getOuter(), 4);
                return Unit.INSTANCE;
            case 9: {
                // Nothing happens if the global weak reference is null or cleared; the target is
                // passed as the URL argument.
                WeakReference ref = AppState.activityRef;
                if (ref != null) {
                    MainActivity activity = (MainActivity) ref.get();
                    if (activity != null) {
                        ViewMangaActivity.Launcher launcher = ViewMangaActivity.launcher;
                        launcher.open(activity, null, null, null, (String) this.target);
                    }
                }

                return Unit.INSTANCE;
            }
            case 10:
                // Kinds 10 and 11 turn the refreshing state on and off for the LibraryRef's
                // activity.
                BaseActivity.setRefreshing(((LibraryRef)this.target).activity, true);
                return Unit.INSTANCE;
            case 11:
                BaseActivity.setRefreshing(((LibraryRef)this.target).activity, false);
                return Unit.INSTANCE;
            case 12:
                ((BaseActivity)this.target).startActivity(new Intent((BaseActivity)this.target, DlActivity.class).putExtra("callFrom", "me"));
                return Unit.INSTANCE;
            case 13:
                ((BaseActivity)this.target).startActivity(new Intent((BaseActivity)this.target, DlActivity.class).putExtra("callFrom", "me"));
                return Unit.INSTANCE;
            case 14:
                ((BaseActivity)this.target).startActivity(new Intent((BaseActivity)this.target, DlActivity.class).putExtra("callFrom", "me"));
                return Unit.INSTANCE;
            case 15:
                Toast.makeText((MainActivity)this.target, "感谢您提供的信息!", Toast.LENGTH_SHORT).show();
                return Unit.INSTANCE;
            case 16:
                ((Function0<?>) this.target).invoke();
                return Unit.INSTANCE;
            case 17: {
                Function0<?> callback = (Function0<?>)this.target;
                if (callback != null) {
                    callback.invoke();
                }
                return Unit.INSTANCE;
            }
            case 18:
                ((Function0<?>) this.target).invoke();
                return Unit.INSTANCE;
            case 19: {
                Function0<?> callback = (Function0<?>)this.target;
                if (callback != null) {
                    callback.invoke();
                }
                return Unit.INSTANCE;
            }
            case 20:
                ((ComicJsBridge)this.target).bookJsonFromWeb = true;
                return Unit.INSTANCE;
            default:
                throw null;
        }
    }


    public DispatchLambda(int kind, Object target) {
        super(0);
        this.kind = kind;
        this.target = target;
    }
}
