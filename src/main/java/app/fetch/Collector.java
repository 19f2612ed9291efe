/*
 * Holds items in an ArrayList until one of the array calls drains it; each subclass fixes T and
 * passes a zero-length T array.
 */
package app.fetch;

import java.util.ArrayList;
import java.util.Collection;

import kotlin.jvm.internal.CollectionToArray;

// Gathers parsed items; toArray / toTypedArray hand them out in push order and empty the collector
public class Collector<T> {
    private final ArrayList<T> items = new ArrayList<>();
    /**
     * Gives toTypedArray's result its runtime element type.
     */
    private final T[] empty;

    protected Collector(Collection<? extends T> initial, T[] empty) {
        this.empty = empty;
        if (initial != null) {
            this.items.addAll(initial);
        }
    }

    public final void push(T item) {
        this.items.add(item);
    }

    public final Object[] toArray() {
        Object[] result = CollectionToArray.toArray(this.items);
        this.items.clear();
        return result;
    }

    @SuppressWarnings("unchecked")
    public final T[] toTypedArray() {
        // Pushing two strings and then calling this gives a String array of two; a second call
        // gives an empty one.
        T[] result = (T[]) CollectionToArray.toArray(this.items, this.empty);
        this.items.clear();
        return result;
    }
}
