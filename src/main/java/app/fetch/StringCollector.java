/*
 * A Collector of strings; toTypedArray yields a String array.
 */
package app.fetch;

import java.util.Collection;

public final class StringCollector extends Collector<String> {
    public StringCollector(Collection<? extends String> initial) {
        super(initial, new String[0]);
    }
}
