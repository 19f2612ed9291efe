/*
 * Pairs the bridge with the callback that receives the probed structure version as an Integer.
 */
package app.comic.web.bridge;

import app.web.bridge.ComicJsBridge;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

// Arguments of ComicJsBridge.probeStructureVersion, for ResponseHandler kind 4
public final class ProbeRequest {
    public final ComicJsBridge bridge;
    public final Function1<Integer, Unit> format;

    public ProbeRequest(ComicJsBridge bridge, Function1<Integer, Unit> format) {
        this.bridge = bridge;
        this.format = format;
    }
}
