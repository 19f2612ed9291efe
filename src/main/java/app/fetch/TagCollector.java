/*
 * A Collector of comic tags whose toTypedArray returns a ComicStructure.Tag array.
 */
package app.fetch;

import java.util.Collection;

import top.quadenia.dmzj.data.ComicStructure;

public final class TagCollector extends Collector<ComicStructure.Tag> {
    public TagCollector(Collection<? extends ComicStructure.Tag> initial) {
        super(initial, new ComicStructure.Tag[0]);
    }
}
