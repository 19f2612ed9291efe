package app.manga.core.activity;

import java.io.File;

// A chapter item and its zip file
public final class ChapterHolder {
    public final DlHolder holder;
    public final File file;

    public ChapterHolder(DlHolder holder, File file) {
        this.holder = holder;
        this.file = file;
    }
}
