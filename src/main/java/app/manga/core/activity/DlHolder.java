package app.manga.core.activity;

import top.quadenia.dmzj.activity.DlActivity;

// A chapter of the download screen: its id as text
public final class DlHolder {
    public final DlActivity dlActivity;
    public final String chapterTag;

    public DlHolder(DlActivity dlActivity, String chapterTag) {
        this.dlActivity = dlActivity;
        this.chapterTag = chapterTag;
    }
}
