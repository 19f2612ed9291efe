/*
 * A Collector of any objects; toTypedArray yields a plain Object array.
 */
package app.fetch;

import java.util.Collection;

public final class SharedCollector extends Collector<Object> {
    public SharedCollector(Collection<?> initial) {
        super(initial, new Object[0]);
    }
}
