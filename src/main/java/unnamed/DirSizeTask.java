package unnamed;

import app.comic.reader.web.view.BaseActivity;

/**
 * Kind 0 expects a BaseActivity and writes text into its size line; run it on the UI thread.
 */
public final class DirSizeTask implements Runnable {
    public final int kind;
    public final Object activity;
    public final String text;

    public DirSizeTask(int kind, Object activity, String text) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((BaseActivity) this.activity).info().setText(this.text);
                return;
            default:
                throw null;
        }
    }
}
