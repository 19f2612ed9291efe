/*
 * A Collector of chapter groups whose toTypedArray returns a ComicStructure.Chapters array.
 */
package app.fetch;

import java.util.Collection;

import top.quadenia.dmzj.data.ComicStructure;

public final class ChapterCollector extends Collector<ComicStructure.Chapters> {
    public ChapterCollector(Collection<? extends ComicStructure.Chapters> initial) {
        super(initial, new ComicStructure.Chapters[0]);
    }
}
