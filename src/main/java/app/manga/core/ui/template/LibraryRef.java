/*
 * Wraps a list screen so DispatchLambda kinds 10 and 11 can reach it.
 */
package app.manga.core.ui.template;

import app.comic.reader.web.view.BaseActivity;

public final class LibraryRef {
    public final BaseActivity activity;

    public LibraryRef(BaseActivity activity) {
        this.activity = activity;
    }
}
