/*
 * Base screen that applies the constructor's orientation, full-screen flag and layout in onCreate,
 * then offers a view lookup, a default card opener and the DialogSink dialog. Subclasses must call
 * super.onCreate before touching views, because the layout is only set there. Dialogs are built
 * inside runOnUiThread, so showDialog may be called from any thread.
 */
package app.comic.reader.web.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import app.api.ViewerLauncher;
import app.fetch.DialogSink;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import top.quadenia.dmzj.ui.view.MangaCardView;
import unnamed.CancelDialogListener;
import unnamed.DialogButtonListener;

/**
 * Base of every screen: sets the layout given to the constructor and shows the dialogs the
 * bridge and the viewer ask for.
 */
public abstract class ComicView extends Activity implements DialogSink {
    public final int layoutId;
    public final boolean fullScreen;
    public final int orientation;

    public ComicView(int layoutId, boolean fullScreen, int orientation) {
        this.layoutId = layoutId;
        this.fullScreen = fullScreen;
        this.orientation = orientation;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(orientation);
        if (fullScreen) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(layoutId);
    }

    /**
     * This is plain findViewById, so it returns null when the id is not in the layout.
     */
    public View findCachedViewById(int id) {
        return findViewById(id);
    }

    // Opens the comic behind a list card
    public void openCard(MangaCardView card) {
        // Neither resume nor history is set, so the comic's chapter list opens once the comic is
        // loaded.
        ViewerLauncher.INSTANCE.open(this, card.getComicId(), card.getName(), false, false);
    }

    @Override
    public void showDialog(String title, String msg, String pos, String neutral, String neg,
                           Function0<Unit> onPos, Function0<Unit> onNeutral, Function0<Unit> onNeg) {
        runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setMessage(msg);
            // A null label adds no button; DialogButtonListener kinds 2, 3 and 4 carry the
            // positive, neutral and negative callbacks.
            if (pos != null) builder.setPositiveButton(pos, onPos != null ? new DialogButtonListener(2, null, onPos) : CancelDialogListener.first);
            if (neutral != null) builder.setNeutralButton(neutral, onNeutral != null ? new DialogButtonListener(3, null, onNeutral) : CancelDialogListener.second);
            if (neg != null) builder.setNegativeButton(neg, onNeg != null ? new DialogButtonListener(4, null, onNeg) : CancelDialogListener.first);
            builder.show();
        });
    }
}
