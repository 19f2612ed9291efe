/*
 * Click listener for list items, where the meaning of target and data depends on kind. Kind 0
 * handles a chapter row on the download screen, with target a DlHolder and data the chapter's
 * File. A missing file, or any file while the download activity is loading, toggles the row's
 * selection and shows the selected count. Otherwise the chapter title is stored in the web bridge
 * and the file opens in the viewer. Kind 1 asks a CardController's owner to open the clicked
 * MangaCardView.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;

import app.manga.core.activity.DlHolder;
import app.manga.core.ui.template.CardController;
import app.web.bridge.ComicJsBridge;
import top.quadenia.dmzj.activity.DlActivity;
import top.quadenia.dmzj.activity.MainActivity;
import top.quadenia.dmzj.activity.ViewMangaActivity;
import top.quadenia.dmzj.ui.view.ChapterToggleButton;
import top.quadenia.dmzj.ui.view.MangaCardView;
import top.quadenia.dmzjweb.R;

public final
class ChapterClickListener implements View.OnClickListener {
    /**
     * Branch selector; an unknown value makes onClick throw a NullPointerException.
     */
    public final int kind;
    public final Object target;
    public final Object data;

    @Override
    public final void onClick(View view) {
        switch(this.kind) {
            case 0: {
                boolean downloaded = ((File) data).exists();
                // Both conditions must be false to open the file, so a file that exists is still
                // only toggled while loading is set.
                if (!downloaded || (((DlHolder) target).dlActivity).loading) {
                    // Not openable yet: toggle the chapter's selection and update the counter
                    ChapterToggleButton chapterToggleButton = (ChapterToggleButton) view.findViewById(R.id.tbtn);
                    chapterToggleButton.setBackgroundResource(R.drawable.toggle_button);
                    ToggleButton toggleButton = (ChapterToggleButton) view.findViewById(R.id.tbtn);
                    boolean isTicked = toggleButton.isChecked();
                    if (isTicked) {
                        TextView tdwn = (TextView) ((DlHolder) target).dlActivity.findCachedViewById(R.id.tdwn);
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(((DlHolder) target).dlActivity.getTotalCount());
                        stringBuilder.append('/');
                        DlActivity dlActivity = ((DlHolder) target).dlActivity;
                        // The counter lives on the activity and moves by one per click; with 12
                        // chapters and 3 selected, ticking a row shows 12/4.
                        int count = dlActivity.count + 1;
                        dlActivity.count = count;
                        String customStr = stringBuilder.append(count).toString();
                        tdwn.setText(customStr);

                    }
                    else {
                        TextView tdwn = (TextView) ((DlHolder) target).dlActivity.findCachedViewById(R.id.tdwn);
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(((DlHolder) target).dlActivity.getTotalCount());
                        stringBuilder.append('/');
                        DlActivity dlActivity = ((DlHolder) target).dlActivity;
                        // Unticking lowers the same counter, so 12/4 becomes 12/3.
                        int count = dlActivity.count - 1;
                        dlActivity.count = count;
                        String customStr = stringBuilder.append(count).toString();
                        tdwn.setText(customStr);
                    }
                    return;
                }
                ChapterToggleButton chapterToggleButton2 = (ChapterToggleButton) view.findViewById(R.id.tbtn);
                // The opened row is drawn as checked while its tick is cleared, and the counter is
                // not touched.
                chapterToggleButton2.setBackgroundResource(R.drawable.rndbg_checked);
                ToggleButton toggleButton = (ChapterToggleButton) view.findViewById(R.id.tbtn);
                toggleButton.setChecked(false);
                ComicJsBridge webState = MainActivity.getWebState();
                ChapterToggleButton textView = (ChapterToggleButton) view.findViewById(R.id.tbtn);
                String chapterName = textView.getChapterName().toString();
                // The title goes into the shared bridge before the viewer is launched.
                webState.saveChapterTitle(chapterName);
                ViewMangaActivity.Launcher launcher = ViewMangaActivity.launcher;
                DlHolder holder = (DlHolder) target;
                // Opens the local file in the viewer with the mode string Dl and the holder's
                // chapter tag, leaving the fifth argument null.
                launcher.open(holder.dlActivity, (File) data, "Dl", holder.chapterTag, null);
                return;

            }
            case 1: {
                ((CardController) target).holder.owner.openCard((MangaCardView) data);
                return;
            }

            default:
                throw null;
        }
    }


    public ChapterClickListener(int kind, Object target, Object data) {
        this.kind = kind;
        this.target = target;
        this.data = data;
    }
}
