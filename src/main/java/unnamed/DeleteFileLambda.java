/*
 * Deferred actions for manga cards. Kind 0 deletes a downloaded file, confirms it with a short
 * toast and hides the card. Kind 1 opens a URL in the viewer from the main activity, if that
 * activity is still alive. Other kinds throw a NullPointerException.
 */
package unnamed;

import android.view.View;
import android.widget.Toast;

import java.io.File;

import app.comic.reader.web.view.BaseActivity;
import app.manga.core.web.ActivityHolder;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import top.quadenia.dmzj.activity.MainActivity;
import top.quadenia.dmzj.activity.ViewMangaActivity;
import top.quadenia.dmzj.ui.view.MangaCardView;

/**
 * Kind 0 expects a File, a BaseActivity and a MangaCardView; kind 1 expects a URL string and an
 * ActivityHolder and leaves view unused.
 */
public final
class DeleteFileLambda extends Lambda<Unit> implements Function0<Unit> {
    public final int kind;
    /**
     * The File to delete for kind 0, or the URL string for kind 1.
     */
    public final Object payload;
    /**
     * Gives the toast context for kind 0 and the weak activity reference for kind 1.
     */
    public final Object context;
    public final Object view;

    @Override
    public final Unit invoke() {
        MainActivity mainActivity;
        switch(this.kind) {
            case 0:
                BaseActivity.removeFile((File)this.payload);
                // Shown on the application context; the invisible card keeps its place in the layout.
                Toast.makeText(((BaseActivity)this.context).getApplicationContext(), "已删除", Toast.LENGTH_SHORT).show();
                ((MangaCardView)this.view).setVisibility(View.INVISIBLE);
                return Unit.INSTANCE;
            case 1:
                // This is a weak reference, so once the activity has been collected, get returns
                // null and nothing opens.
                mainActivity = ((ActivityHolder)this.context).activityRef.get();
                if (mainActivity != null) {
                    ViewMangaActivity.Launcher launcher = ViewMangaActivity.launcher;
                    launcher.open(mainActivity, null, null, null, (String)this.payload);
                }

                return Unit.INSTANCE;
            default:
                throw null;
        }
    }


    public DeleteFileLambda(int kind, Object payload, Object context, Object view) {
        super(0);
        this.kind = kind;
        this.payload = payload;
        this.context = context;
        this.view = view;
    }
}
