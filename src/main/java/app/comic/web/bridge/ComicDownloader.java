package app.comic.web.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

// Hands downloaded bytes to its callback, for ResponseHandler kind 5
public final class ComicDownloader {
    public final Function1<byte[], Unit> callback;

    public ComicDownloader(Function1<byte[], Unit> callback) {
        this.callback = callback;
    }
}
