/*
 * A Collector of chapter data entries whose toTypedArray returns a ComicStructure.Chapters.Data
 * array.
 */
package app.fetch;

import java.util.Collection;

import top.quadenia.dmzj.data.ComicStructure;

public final class DataCollector extends Collector<ComicStructure.Chapters.Data> {
    public DataCollector(Collection<? extends ComicStructure.Chapters.Data> initial) {
        super(initial, new ComicStructure.Chapters.Data[0]);
    }
}
