/*
 * Holds the bridge, the force flag and both callbacks of one loadComic call as final fields, so
 * they travel together as one object.
 */
package app.comic.web.bridge;

import app.web.bridge.ComicJsBridge;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

// Arguments of ComicJsBridge.loadComic, for ResponseHandler kind 6
public final class ComicLoadRequest {
    public final ComicJsBridge bridge;
    public final boolean force;
    public final Function0<Unit> done;
    public final Function0<Unit> failed;

    public ComicLoadRequest(ComicJsBridge bridge, boolean force, Function0<Unit> done, Function0<Unit> failed) {
        this.bridge = bridge;
        this.force = force;
        this.done = done;
        this.failed = failed;
    }
}
