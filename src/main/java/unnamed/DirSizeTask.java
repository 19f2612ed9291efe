package unnamed;

// SKELETON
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
    public final void run() { }
}
