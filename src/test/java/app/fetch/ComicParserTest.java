/*
 * Unit tests for ComicParser on protobuf-encoded messages built by hand with the writer B. comic
 * writes the comic fields in the order the parser reads them, optionally with extra fields it must
 * skip. wrap nests any message as field 3 of an outer message, which is the shape every parse call
 * here is given. Results are checked field by field. unpackBlocks is checked separately on
 * block-framed input that the test lays out itself.
 */
package app.fetch;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;
import top.quadenia.dmzj.data.ChapterStructure;
import top.quadenia.dmzj.data.ComicStructure;

public class ComicParserTest {
    /** Protobuf writer: keys and lengths as varints. */
    static final class B {
        final ByteArrayOutputStream o = new ByteArrayOutputStream();
        /**
         * Writes a varint with seven bits per byte, low group first, and the high bit set on every
         * byte but the last. For example, 300 becomes 0xAC 0x02.
         */
        B v(long x) { for (; x >= 0x80; x >>>= 7) o.write((int) (x | 0x80)); o.write((int) x); return this; }
        /**
         * A varint field: the key is the field number shifted left by 3 with wire type 0, followed
         * by the value.
         */
        B n(int f, long x) { return v(f << 3).v(x); }
        /**
         * A length-delimited field: the key with wire type 2, the byte length as a varint, then
         * the bytes themselves.
         */
        B r(int f, byte[] d) { v(f << 3 | 2).v(d.length); o.write(d, 0, d.length); return this; }
        B s(int f, String x) { return r(f, x.getBytes(StandardCharsets.UTF_8)); }
        B m(int f, B x) { return r(f, x.bytes()); }
        byte[] bytes() { return o.toByteArray(); }
    }

    /**
     * Tags and chapters share one layout, with the id as field 1 and the name as field 2.
     */
    static B tag(int id, String name) { return new B().n(1, id).s(2, name); }
    static B chapter(int id, String title) { return new B().n(1, id).s(2, title); }

    /** A comic up to its authors in the order ComicParser reads; optional adds every field it may skip. */
    static B comic(boolean hidden, int status, boolean optional) {
        B c = new B().n(1, 102).s(2, "海边的猫").n(3, 1).n(4, 2).s(6, "https://imgzip.idmzj.com/cover/102.png")
                .s(7, "猫").n(8, 1700000200).s(9, "番外 夏日");
        // The optional fields 10, 15, 16, 17, 19 and 22 fall between the required ones, and 17 is
        // written before 16, so parsing must not depend on them being absent or ordered.
        if (optional) c.n(10, 1);
        c.s(11, "h").s(12, "haibiandemao");
        // Field 13 is written only when hidden is true, and the parsed comic then has hidden set
        // to 1.
        if (hidden) c.n(13, 1);
        c.n(14, 3774);
        if (optional) c.n(15, 5).n(17, 1).n(16, 300);
        c.n(18, 1023);
        if (optional) c.s(19, "x");
        // Field 20 holds the single status tag, named 已完结 only for id 2310. Field 21 repeats once
        // per author.
        c.m(20, tag(status, status == 2310 ? "已完结" : "连载中")).m(21, tag(502, "陈雨")).m(21, tag(503, "王木"));
        if (optional) c.n(22, 7);
        return c;
    }

    static byte[] wrap(B c) { return new B().m(3, c).bytes(); }

    /**
     * Appends two chapter groups as repeated field 23, the first with chapters 1021 and 1022 and
     * the second with 1023, then field 24 with 3. It adds to c itself, so each call needs a
     * freshly built comic.
     */
    static byte[] withGroups(B c) {
        c.m(23, new B().s(1, "连载").m(2, chapter(1021, "第1话")).m(2, chapter(1022, "第2话")))
                .m(23, new B().s(1, "番外篇").m(2, chapter(1023, "番外 夏日")));
        return wrap(c.n(24, 3));
    }

    @Test
    public void parseComic() {
        ComicParser.parseComic(withGroups(comic(true, 2309, false)));
        // a second parse sees only its own tags and chapters
        ComicStructure c = ComicParser.parseComic(withGroups(comic(false, 2310, false)));
        assertEquals(102, c.id);
        assertEquals("海边的猫", c.title);
        assertEquals("https://imgzip.idmzj.com/cover/102.png", c.cover);
        assertEquals("h", c.first_letter);
        assertEquals(0, c.hidden);
        assertEquals(1023, c.last_update_chapter_id);
        assertEquals(1, c.status.length);
        assertEquals(2310, c.status[0].tag_id);
        assertEquals("已完结", c.status[0].tag_name);
        assertEquals(Arrays.asList("陈雨", "王木"), Arrays.asList(c.authors[0].tag_name, c.authors[1].tag_name));
        assertEquals(2, c.chapters.length);
        assertEquals("连载", c.chapters[0].title);
        assertEquals(2, c.chapters[0].data.length);
        assertEquals(1022, c.chapters[0].data[1].chapter_id);
        assertEquals("第2话", c.chapters[0].data[1].chapter_title);
        // the second group has only its own chapter
        assertEquals("番外篇", c.chapters[1].title);
        assertEquals(1, c.chapters[1].data.length);
        assertEquals("番外 夏日", c.chapters[1].data[0].chapter_title);
        assertEquals(0, c.isHideChapter);
    }

    @Test
    public void parseComicSkipsOptionalFields() {
        // With every optional field present, the same values come out, so skipped fields don't
        // shift what is read after them.
        ComicStructure c = ComicParser.parseComic(withGroups(comic(true, 2309, true)));
        assertEquals(1, c.hidden);
        assertEquals("h", c.first_letter);
        assertEquals(1023, c.last_update_chapter_id);
        assertEquals(2309, c.status[0].tag_id);
        assertEquals(2, c.authors.length);
        assertEquals(2, c.chapters.length);
    }

    @Test
    public void hiddenComicWithoutChapters() {
        // Without any field 23 the chapter list stays null. The same hidden comic gives flags 6.
        ComicStructure c = ComicParser.parseComic(wrap(comic(true, 2309, false).n(24, 3)));
        assertEquals(1, c.hidden);
        assertEquals(0, c.isHideChapter);
        assertNull(c.chapters);
        assertEquals(6, ComicParser.readHiddenFlags(wrap(comic(true, 2309, false).n(24, 3))));

        // An empty field 25 makes a comic without field 13 come out hidden, with isHideChapter set
        // to 1.
        c = ComicParser.parseComic(wrap(comic(false, 2309, false).m(25, new B()).n(24, 3)));
        assertEquals(1, c.hidden);
        assertEquals(1, c.isHideChapter);
        assertNull(c.chapters);
    }

    @Test
    public void hiddenFlagsAndFirstLetter() {
        // Cases read as follows: status 2309 with groups gives 0, status 2310 gives 1, field 13
        // gives 2, and status 2310 with no groups gives 7.
        assertEquals(0, ComicParser.readHiddenFlags(withGroups(comic(false, 2309, false))));
        assertEquals(1, ComicParser.readHiddenFlags(withGroups(comic(false, 2310, false))));
        assertEquals(2, ComicParser.readHiddenFlags(withGroups(comic(true, 2309, false))));
        assertEquals(7, ComicParser.readHiddenFlags(wrap(comic(false, 2310, false).n(24, 3))));
        assertEquals('h', ComicParser.readFirstLetter(withGroups(comic(false, 2309, true))));
        // no description field: the layout does not match
        byte[] odd = wrap(new B().n(1, 1).s(2, "t").n(3, 1).n(4, 2).s(6, "c").n(8, 1).s(11, "h").n(24, 1));
        assertEquals('#', ComicParser.readFirstLetter(odd));
        assertEquals(0, ComicParser.readHiddenFlags(odd));
    }

    static B chapterMsg() {
        return new B().n(1, 1012).n(2, 101).s(3, "第2话").n(4, 2);
    }

    @Test
    public void parseChapter() {
        // Field 5 comes first, then three page URLs as repeated field 6, then field 7 with the
        // count 3, then three hd URLs as repeated field 8.
        B m = chapterMsg().n(5, 1);
        for (int i = 1; i <= 3; i++) m.s(6, "u" + i);
        m.n(7, 3);
        for (int i = 1; i <= 3; i++) m.s(8, "hd" + i);
        ChapterStructure ch = ComicParser.parseChapter(wrap(m));
        assertEquals(1012, ch.chapter_id);
        assertEquals("第2话", ch.title);
        assertArrayEquals(new String[]{"u1", "u2", "u3"}, ch.page_url);
        assertArrayEquals(new String[]{"hd1", "hd2", "hd3"}, ch.page_url_hd);
        // readNestedString pulls the chapter title, field 3, out of the wrapped message.
        assertEquals("第2话", ComicParser.readNestedString(wrap(m)));
        // hd pages without a count before them
        ch = ComicParser.parseChapter(wrap(chapterMsg().s(8, "a").s(8, "b")));
        // Without any field 6, page_url stays null rather than becoming an empty array.
        assertNull(ch.page_url);
        assertArrayEquals(new String[]{"a", "b"}, ch.page_url_hd);
    }

    @Test
    public void unpackBlocks() {
        // 300 bytes give two full 117-byte blocks and a 66-byte last block, 234 gives exactly two
        // full blocks, and 5 gives one short block.
        for (int len : new int[]{300, 234, 5}) {
            byte[] data = new byte[len];
            for (int i = 0; i < len; i++) data[i] = (byte) (i * 7 + 1);
            ByteArrayOutputStream framed = new ByteArrayOutputStream();
            // Each frame is the byte 2, then padding of 0x55 bytes, then a 0 separator, then up to
            // 117 data bytes. The padding is at least 8 bytes and grows for short blocks, so every
            // frame is 127 bytes; for n = 66 the padding is 59 bytes.
            for (int off = 0; off < len; off += 117) {
                int n = Math.min(117, len - off);
                framed.write(2);
                for (int i = 0; i < 8 + 117 - n; i++) framed.write(0x55);
                framed.write(0);
                framed.write(data, off, n);
            }
            assertArrayEquals(data, ComicParser.unpackBlocks(framed.toByteArray()));
        }
    }
}
