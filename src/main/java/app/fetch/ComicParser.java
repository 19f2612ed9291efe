/*
 * Decodes comic-detail and chapter records from byte arrays made of tagged fields: a key byte (or
 * a two-byte key) followed by either a base-128 varint or a varint length and that many bytes.
 * parseComic, readFirstLetter and readHiddenFlags walk the same fixed chain of comic keys with one
 * integer cursor, and each gives up with what it has so far as soon as a required key byte is not
 * where it expects it. parseChapter and readNestedString walk a shorter chain that starts the same
 * way. readVarint and readString are the primitives every walker calls. unpackBlocks rebuilds one
 * payload from 127-byte blocks by dropping each block's header. parseComic gathers repeated
 * entries through static collector fields, so every call works on the same collector instances.
 */
package app.fetch;

import java.nio.charset.StandardCharsets;

import top.quadenia.dmzj.data.ChapterStructure;
import top.quadenia.dmzj.data.ComicStructure;

/**
 * Has only static members, and being abstract it cannot be instantiated directly.
 */
public abstract class ComicParser {
    /**
     * Fills a ComicStructure by stepping one cursor, matched, through the fields in a fixed order.
     * Each required key is tested with a post-increment, so after a match the cursor already sits
     * on the value. Any mismatch falls through to the final return, leaving later fields unset.
     * Nothing checks array bounds, so input that ends mid-field throws
     * ArrayIndexOutOfBoundsException, as does an empty array at the first byte test.
     */
    public static ComicStructure parseComic(byte[] rawData) {
        ComicStructure comic = new ComicStructure();
        // The three flags start at 0 so that a comic returned early still has defined values;
        // deep_hide is not changed anywhere later in this method.
        comic.hidden = 0 ;
        comic.deep_hide = 0 ;
        comic.isHideChapter = 0 ;

        // Any other first byte returns the comic with only the three zeroed flags; the outer
        // length is not checked against rawData.length.
        if(rawData[0] == 0x1a) { // comic structure

            // skip the length varint of the outer structure
            int matched = readVarint(rawData,1).length + 1 ;
            // The post-increment moves matched past the key even when the test fails, which is
            // harmless because a failed test leads straight to the return.
            if(rawData[matched++] == 0x08) { // comic -> ID
                VarintTM varID = readVarint(rawData,matched) ;
                comic.id = (int) varID.value ;
                matched += varID.length ;

                if(rawData[matched++] == 0x12) { // id -> title
                    VarintTM varLen = readVarint(rawData,matched) ;
                    matched += varLen.length ;
                    comic.title = readString(rawData,matched,(int) varLen.value) ;
                    // Besides the title bytes, four more bytes are skipped, so the cover key must
                    // sit exactly four bytes after the end of the title.
                    matched += (int) varLen.value + 4 ;

                    if(rawData[matched++] == 50) { // title -> cover
                        varLen = readVarint(rawData,matched) ;
                        matched += varLen.length ;
                        comic.cover = readString(rawData,matched,(int) varLen.value) ;
                        matched += (int) varLen.value ;

                        if(rawData[matched++] == 58) { // cover -> description
                            varLen = readVarint(rawData,matched);
                            // The description is skipped by its length and not stored.
                            matched += varLen.length + (int) varLen.value ;
                            if(rawData[matched++] == 64) {

                                // Only the byte count of this varint is used; its value is
                                // dropped.
                                matched += readVarint(rawData,matched).length ;
                                if(rawData[matched++] == 74) {
                                    varLen = readVarint(rawData,matched) ;
                                    matched += varLen.length + (int) varLen.value ;
                                    // This key is optional, so it is tested without incrementing;
                                    // when it is absent, matched still points at the byte tested
                                    // next. When it is present, the +1 covers the key and the
                                    // varint is read from the following byte.
                                    if(rawData[matched] == 80) { // P: 50
                                        matched += readVarint(rawData,matched+1).length+1;
                                    }
                                    if(rawData[matched++] == 90) { // z: 5A
                                        // The length byte must be exactly 1, so the first letter
                                        // is a single byte cast to char; ASCII bytes map to the
                                        // same character.
                                        if (rawData[matched++] == 1) { // #: 01
                                            comic.first_letter = String.valueOf ((char) rawData[matched]) ;
                                            matched++ ;
                                            if (rawData[matched++] == 98) { // b: 62
                                                varLen = readVarint(rawData,matched) ;
                                                // The b field is skipped by its length.
                                                matched += varLen.length + (int) varLen.value ;
                                                // Only the presence of the h key matters. It marks
                                                // the comic hidden, and its value is stepped over
                                                // without being read.
                                                if (rawData[matched] == 104) { // h: 68
                                                    matched += readVarint(rawData, matched).length + 1;
                                                    comic.hidden = 1;
                                                }
                                                // The p key is required, and its varint value is
                                                // skipped.
                                                if (rawData[matched++] == 112) { // p: 70
                                                    matched += readVarint(rawData, matched).length;
                                                    if (rawData[matched] == 120) { // x: 78
                                                        matched += readVarint(rawData, matched + 1).length + 1;
                                                    }
                                                    // Java bytes are signed, so the key byte 0x88
                                                    // compares as -120. This pair is skipped only when
                                                    // it is followed by a value byte of exactly 1, and
                                                    // all three bytes go together.
                                                    if (rawData[matched] == -120 && rawData[matched + 1] == 1 && rawData[matched + 2] == 1) { // 88 01 01
                                                        matched += 3;
                                                    }
                                                    // An optional two-byte key whose varint value is
                                                    // skipped.
                                                    if (rawData[matched] == -128 && rawData[matched + 1] == 1) { // 80 01
                                                        matched += 2;
                                                        matched += readVarint(rawData,matched).length ;
                                                    }
                                                    // A required two-byte key; both bytes are matched
                                                    // with post-increments, so the chapter-id varint
                                                    // starts right after them.
                                                    if (rawData[matched++] == -112) { // 90 01: last updated chapter id
                                                        if (rawData[matched++] == 1) {
                                                            VarintTM varChapter = readVarint(rawData, matched);
                                                            comic.last_update_chapter_id = (int) varChapter.value;
                                                            matched += varChapter.length;

                                                            // skip the 9A 01 fields
                                                            int next;
                                                            // Skips any run of 9A 01 entries by their length.
                                                            // Example: at bytes 9A 01 03 x x x, after = matched
                                                            // + 2, the varint gives length 1 and value 3, so
                                                            // matched moves 6 bytes on to the next key and the
                                                            // loop tests again.
                                                            while (true) {
                                                                next = matched + 1;
                                                                if (rawData[matched] != -102) {
                                                                    break;
                                                                }
                                                                int after = next + 1;
                                                                if (rawData[next] != 1) {
                                                                    next = after;
                                                                    break;
                                                                }
                                                                VarintTM skipped = readVarint(rawData, after);
                                                                matched = after + (skipped.length + (int) skipped.value);
                                                            }
                                                            // When the loop stops on a byte other than -102,
                                                            // next is matched + 1 and this puts matched back on
                                                            // that byte. When it stops because the byte after
                                                            // -102 is not 1, next was advanced and matched ends
                                                            // one past the -102.
                                                            matched = next - 1;

                                                            // A2 01: status tags
                                                            while (true) {
                                                                next = matched + 1;
                                                                if (rawData[matched] != -94) {
                                                                    break;
                                                                }
                                                                int after = next + 1;
                                                                if (rawData[next] != 1) {
                                                                    next = after;
                                                                    break;
                                                                }
                                                                // The entry's length varint is read only for its
                                                                // byte count. The entry is then walked field by
                                                                // field, so matched advances by what was parsed
                                                                // rather than by the stated length.
                                                                int tagStart = after + readVarint(rawData, after).length;
                                                                ComicStructure.Tag tag = new ComicStructure.Tag();
                                                                // A tag is pushed only when the id key 8 comes first
                                                                // and the name key 18 follows the id varint. If
                                                                // either key is missing, matched is left inside the
                                                                // entry and the loop tests for -94 from there.
                                                                matched = tagStart + 1;
                                                                if (rawData[tagStart] == 8) { // tag id
                                                                    VarintTM varTag = readVarint(rawData, matched);
                                                                    int nameTag = matched + varTag.length;
                                                                    tag.tag_id = (int) varTag.value;
                                                                    matched = nameTag + 1;
                                                                    if (rawData[nameTag] == 18) { // tag name
                                                                        VarintTM varName = readVarint(rawData, matched);
                                                                        int nameStart = matched + varName.length;
                                                                        tag.tag_name = readString(rawData, nameStart, (int) varName.value);
                                                                        matched = (int) (nameStart + varName.value);
                                                                        // The shared static tagCollector takes the tag; the
                                                                        // status array below is whatever the collector
                                                                        // yields at that point.
                                                                        tagCollector.push(tag);
                                                                    }
                                                                }
                                                            }
                                                            matched = next - 1;
                                                            // The same tagCollector instance is used again by
                                                            // the author loop, and authors are taken from it
                                                            // after that loop.
                                                            comic.status = tagCollector.toTypedArray();

                                                            // AA 01: author tags
                                                            while (true) {
                                                                next = matched + 1;
                                                                if (rawData[matched] != -86) {
                                                                    break;
                                                                }
                                                                int after = next + 1;
                                                                if (rawData[next] != 1) {
                                                                    next = after;
                                                                    break;
                                                                }
                                                                // Author entries are parsed exactly like status
                                                                // entries, with the same id-then-name rule for
                                                                // pushing a tag.
                                                                int tagStart = after + readVarint(rawData, after).length;
                                                                ComicStructure.Tag tag = new ComicStructure.Tag();
                                                                matched = tagStart + 1;
                                                                if (rawData[tagStart] == 8) { // tag id
                                                                    VarintTM varTag = readVarint(rawData, matched);
                                                                    int nameTag = matched + varTag.length;
                                                                    tag.tag_id = (int) varTag.value;
                                                                    matched = nameTag + 1;
                                                                    if (rawData[nameTag] == 18) { // tag name
                                                                        VarintTM varName = readVarint(rawData, matched);
                                                                        int nameStart = matched + varName.length;
                                                                        tag.tag_name = readString(rawData, nameStart, (int) varName.value);
                                                                        matched = (int) (nameStart + varName.value);
                                                                        tagCollector.push(tag);
                                                                    }
                                                                }
                                                            }
                                                            matched = next - 1;
                                                            comic.authors = tagCollector.toTypedArray();

                                                            // An optional B0 01 key: the +2 covers both key
                                                            // bytes, and its varint value is skipped.
                                                            if(rawData[matched] == -80 && rawData[matched+1] == 1) {
                                                                matched += readVarint(rawData, matched + 2).length + 2;
                                                            }
                                                            next = matched + 1;
                                                            // -70 is the key byte 0xBA. A chapter list needs it
                                                            // followed by 1, and each repetition of BA 01 is one
                                                            // chapter group.
                                                            if(rawData[matched] == -70) { // chapter level
                                                                int after = next + 1;
                                                                if(rawData[next] == 1) {
                                                                    ComicStructure.Chapters[] chapterList = null;
                                                                    while (true) {
                                                                        int lenPos = matched + 1;
                                                                        if (rawData[matched] != -70) {
                                                                            break;
                                                                        }
                                                                        int varPos = lenPos + 1;
                                                                        if (rawData[lenPos] != 1) {
                                                                            break;
                                                                        }
                                                                        VarintTM varGroup = readVarint(rawData, varPos);
                                                                        int groupStart = varPos + varGroup.length;
                                                                        // matched is set to the end of the group from its
                                                                        // length before any inner field is read. When a
                                                                        // group has a title, the next group is therefore
                                                                        // found by length, whatever its data entries hold.
                                                                        matched = (int) varGroup.value + groupStart;
                                                                        int titleLenPos = groupStart + 1;
                                                                        // A group is kept only if it opens with the title
                                                                        // key 10; its data entries start right after the
                                                                        // title bytes.
                                                                        if (rawData[groupStart] == 10) { // group title
                                                                            varLen = readVarint(rawData, titleLenPos);
                                                                            int titleStart = titleLenPos + varLen.length;
                                                                            String title = readString(rawData, titleStart, (int) varLen.value);

                                                                            ComicStructure.Chapters chapters = new ComicStructure.Chapters();
                                                                            chapters.title = title;

                                                                            int dataPos = titleStart + (int) varLen.value;
                                                                            while (true) {
                                                                                int dataLenPos = dataPos + 1;
                                                                                // The data loop ends at the first byte that is not
                                                                                // 18. After the last entry, dataPos equals the group
                                                                                // end, so the next group's key byte stops it.
                                                                                if (rawData[dataPos] != 18) {
                                                                                    break;
                                                                                }
                                                                                ComicStructure.Chapters.Data data = new ComicStructure.Chapters.Data();

                                                                                VarintTM varData = readVarint(rawData, dataLenPos);
                                                                                int dataStart = dataLenPos + varData.length;
                                                                                // dataPos jumps to the end of this entry from its
                                                                                // length before the entry's own fields are read.
                                                                                dataPos = (int) varData.value + dataStart;
                                                                                int idPos = dataStart + 1;
                                                                                // A Data is pushed only when chapter_id (key 8) is
                                                                                // followed directly by a chapter_title (key 18).
                                                                                if (rawData[dataStart] == 8) {
                                                                                    // chapter_id
                                                                                    VarintTM varChapterId = readVarint(rawData, idPos);
                                                                                    int titleTag = idPos + varChapterId.length;
                                                                                    data.chapter_id = (int) varChapterId.value;
                                                                                    int chapterTitlePos = titleTag + 1;
                                                                                    if (rawData[titleTag] == 18) {
                                                                                        VarintTM varChapterTitle = readVarint(rawData, chapterTitlePos);
                                                                                        data.chapter_title = readString(rawData, chapterTitlePos + varChapterTitle.length,
                                                                                                (int) varChapterTitle.value);
                                                                                        // The continue relies on dataPos already being at
                                                                                        // the end of the entry from its length.
                                                                                        dataCollector.push(data);
                                                                                        continue;
                                                                                    }
                                                                                    dataPos = chapterTitlePos;
                                                                                    continue;
                                                                                }
                                                                                dataPos = idPos;
                                                                            }
                                                                            ComicStructure.Chapters.Data[] datas = null;
                                                                            // dataCollector.toArray hands back Object[], which
                                                                            // is copied element by element with a cast into a
                                                                            // typed array. A null result leaves chapters.data
                                                                            // null.
                                                                            Object[] tmp = dataCollector.toArray() ;
                                                                            if(tmp != null){
                                                                                datas = new ComicStructure.Chapters.Data[tmp.length] ;
                                                                                for(int n = 0;n<tmp.length;n++) datas[n] = (ComicStructure.Chapters.Data) tmp[n] ;
                                                                            }

                                                                            chapters.data = datas ;
                                                                            // Each finished group goes onto the shared static
                                                                            // chapterCollector, which is turned into the array
                                                                            // below once the BA 01 run ends.
                                                                            chapterCollector.push(chapters);
                                                                            continue;
                                                                        }
                                                                        matched = titleLenPos;
                                                                    }

                                                                    // Same copy-with-cast as for the data entries; a
                                                                    // null from toArray leaves comic.chapters null.
                                                                    Object[] tmp = chapterCollector.toArray() ;
                                                                    if(tmp != null){
                                                                        chapterList = new ComicStructure.Chapters[tmp.length] ;
                                                                        for(int l = 0;l<tmp.length;l++) chapterList[l] = (ComicStructure.Chapters) tmp[l] ;
                                                                    }

                                                                    comic.chapters = chapterList ;
                                                                    // A comic with a chapter list returns here, so the
                                                                    // CA 01 check below runs only for comics without
                                                                    // one.
                                                                    return comic ;
                                                                }
                                                                next = after;
                                                            }
                                                            // When the byte at matched was not -70, next is
                                                            // matched + 1, so this tests the pair CA 01 starting
                                                            // at matched. Finding it marks both hidden and
                                                            // isHideChapter.
                                                            if (rawData[next - 1] == -54 && rawData[next] == 1) { // CA 01: hidden chapters
                                                                comic.hidden = 1;
                                                                comic.isHideChapter = 1;
                                                            }
                                                            return comic ;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }

        // Reached whenever a required key is missing; the fields filled before that point are
        // kept.
        return comic ;
    }

    /**
     * Reads a chapter record: its id, then an unstored varint, then the title, then either page
     * URLs listed inline or high-resolution URLs, with or without a leading page count. As in
     * parseComic, a missing required key returns what has been filled so far. The URL loops check
     * the array length; the earlier fixed fields do not.
     */
    public static ChapterStructure parseChapter(byte[] rawData) {
        ChapterStructure chapter = new ChapterStructure() ;

        if(rawData[0] == 0x1a) { // chapter structure

            // Skips the outer key and its length varint, as parseComic does.
            int matched = readVarint(rawData,1).length + 1 ;

            if(rawData[matched++] == 0x08) { // chapter -> ID
                VarintTM varID = readVarint(rawData,matched) ;
                matched += varID.length ;
                chapter.chapter_id = (int) varID.value ;

                // Key 16 carries a varint that is skipped and not stored.
                if(rawData[matched++] == 16) {
                    matched += readVarint(rawData,matched).length ;

                    if(rawData[matched++] == 26) { // title
                        VarintTM varLen = readVarint(rawData,matched) ;
                        matched += varLen.length ;
                        chapter.title = readString(rawData,matched,(int) varLen.value) ;
                        matched += (int) varLen.value ;

                        // An optional key 32 whose varint is skipped.
                        if(rawData[matched] == 32) {
                            matched++ ;
                            matched += readVarint(rawData, matched).length ;
                        }

                        // A fresh collector is made on each call, so URLs gathered here are not
                        // shared with other calls.
                        StringCollector urls = new StringCollector(null) ;
                        int next = matched + 1 ;
                        if(rawData[matched] == 40) { // inline
                            // Skips key 40 and its varint, leaving matched on the byte after the
                            // varint.
                            matched = next + readVarint(rawData,next).length ;

                            if(rawData[matched] == 50) { // url list (inline)

                                while (true) {
                                    next = matched + 1 ;
                                    // The bounds test comes first, so a URL list that runs to the
                                    // end of the buffer stops cleanly instead of reading past it.
                                    if (matched >= rawData.length || rawData[matched] != 50) {
                                        break ;
                                    }
                                    varLen = readVarint(rawData,next) ;
                                    int start = next + varLen.length ;
                                    urls.push(readString(rawData,start,(int) varLen.value)) ;
                                    matched = start + (int) varLen.value ;
                                }
                                chapter.page_url = urls.toTypedArray() ;
                                // When the inline URLs fill the rest of the buffer, there is
                                // nothing left to read, so the method returns.
                                if (matched >= rawData.length) return chapter ;
                            } else {
                                // Sets next so that the shared step below leaves matched
                                // unchanged.
                                next = matched + 1 ;
                            }
                        }

                        // In every path reaching here, next is one past the byte to test, so
                        // matched lands on the next key byte.
                        matched = next - 1 ;
                        // Key 56 gives a page count that sizes the array before the key-66 URL
                        // entries are read.
                        if(rawData[matched] == 56) { // page count followed by hd urls
                            varLen = readVarint(rawData,next) ;
                            int pageCount = (int) varLen.value ;
                            int cursor = next + varLen.length ;
                            // every url entry takes at least a tag byte and a length byte
                            int capacity = Math.max(0, Math.min(pageCount, (rawData.length - cursor) / 2)) ;
                            chapter.page_url_hd = new String[capacity] ;
                            int pointer = 0 ;
                            // Stops at the capacity, at the end of the buffer or at the first byte
                            // that is not 66, whichever comes first.
                            while (cursor < rawData.length && pointer < capacity) {
                                int lenPos = cursor + 1 ;
                                if (rawData[cursor] != 66) {
                                    break ;
                                }
                                varLen = readVarint(rawData,lenPos) ;
                                int start = lenPos + varLen.length ;
                                chapter.page_url_hd[pointer ++] =
                                        readString(rawData,start,(int) varLen.value) ;
                                cursor = start + (int) varLen.value ;
                            }
                            // When fewer entries were found than slots, the array is trimmed to
                            // the filled prefix, so it holds no null tail.
                            if(pointer != chapter.page_url_hd.length) {
                                String[] tmp = new String[pointer] ;
                                System.arraycopy(chapter.page_url_hd,0,tmp,0,pointer);
                                chapter.page_url_hd = tmp ;
                            }
                            return chapter ;
                        }
                        // Without a count, key-66 URLs are gathered until a different byte or the
                        // end of the buffer, and stored as page_url_hd.
                        if(rawData[matched] == 66) {
                            while (matched < rawData.length) {
                                int lenPos = matched + 1 ;
                                if (rawData[matched] != 66) {
                                    break ;
                                }
                                varLen = readVarint(rawData,lenPos) ;
                                int start = lenPos + varLen.length ;
                                urls.push(readString(rawData,start,(int) varLen.value));
                                matched = (int) varLen.value + start ;
                            }

                            chapter.page_url_hd = urls.toTypedArray();
                            return chapter ;
                        }
                    }
                }
            }
        }

        return chapter ;
    }

    /**
     * Walks the same prefix as parseChapter (key 8 varint, key 16 varint, key 26 string) and
     * returns that string, which parseChapter stores as the title. It returns an empty string when
     * any key in the prefix does not match.
     */
    public static String readNestedString(byte[] rawData) {
        if(rawData[0] == 0x1a) { // comic structure

            // VarInt Match
            int matched = readVarint(rawData, 1).length + 1;

            if (rawData[matched++] == 0x08) { // comic -> ID
                matched += readVarint(rawData,matched).length;

                if(rawData[matched++] == 16) {
                    matched += readVarint(rawData,matched).length;

                    if(rawData[matched++] == 26) { // Str(1)
                        VarintTM varIndex = readVarint(rawData,matched) ;
                        // Only the length prefix is read; the bytes after the string are not
                        // looked at.
                        return readString(rawData,matched+varIndex.length,(int)varIndex.value) ;
                    }
                }
            }
        }
        return "";
    }

    /**
     * Follows parseComic's key chain, including the four extra bytes after the title, up to the
     * first-letter field. It returns that byte as a char, or '#' when any required key is missing;
     * 26 is the same 0x1a outer key.
     */
    public static char readFirstLetter(byte[] rawData) {
        if( rawData[0] == 26) { // comic structure

            // VarInt Match
            int matched = readVarint(rawData,1).length + 1 ;
            if(rawData[matched++] == 8) { // comic -> ID
                matched += readVarint(rawData,matched).length;
                if(rawData[matched++] == 18) { // comic -> title
                    VarintTM var = readVarint(rawData, matched);
                    matched += var.length + (int) var.value + 4;
                    if(rawData[matched++] == 50) { // cover
                        var = readVarint(rawData, matched);
                        matched += var.length + (int) var.value;
                        if (rawData[matched++] == 58) {
                            var = readVarint(rawData, matched);
                            matched += var.length + (int) var.value;
                            if (rawData[matched++] == 64) {
                                matched += readVarint(rawData, matched).length ;

                                if(rawData[matched++] == 74) { // status
                                    var = readVarint(rawData,matched) ;
                                    matched += var.length + (int) var.value ;
                                    // Optional key, tested without incrementing as in parseComic,
                                    // so its absence leaves matched on the 90 key.
                                    if(rawData[matched] == 80) { // P: 50
                                        matched += readVarint(rawData,matched+1).length+1 ;
                                    }

                                    if(rawData[matched++] == 90) { // z: 5A
                                        if (rawData[matched++] == 1) { // #: 01
                                            // The byte after the 5A 01 pair is returned with no
                                            // check on its value.
                                            return (char) rawData[matched] ;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The default whenever the chain breaks before the first letter is reached.
        return '#' ;
    }

    // flags: 1 = tag 2310 present, 2 = hidden, 4 = no chapter list
    public static int readHiddenFlags(byte[] rawData) {
        // Becomes 1 only inside the status-tag loop when a tag with id 2310 is fully parsed.
        int hiddenTag = 0 ;

        if(rawData[0] == 0x1a) { // comic structure

            // VarInt Match
            int matched = readVarint(rawData,1).length + 1 ;

            if(rawData[matched++] == 0x08) { // comic -> ID

                matched += readVarint(rawData,matched).length;

                if(rawData[matched++] == 0x12) { // id -> title
                    VarintTM varLen = readVarint(rawData, matched);
                    matched += varLen.length + (int) varLen.value + 4;

                    if (rawData[matched++] == 50) { // title -> cover
                        varLen = readVarint(rawData,matched) ;
                        matched += varLen.length + (int) varLen.value;

                        if (rawData[matched++] == 58) {
                            varLen = readVarint(rawData, matched);
                            matched += varLen.length + (int) varLen.value;

                            if (rawData[matched++] == 64) {
                                matched += readVarint(rawData, matched).length;

                                if (rawData[matched++] == 74) { // status
                                    varLen = readVarint(rawData,matched) ;
                                    matched += varLen.length + (int) varLen.value ;

                                    if(rawData[matched] == 80) {
                                        // detect repetition
                                        matched += readVarint(rawData,matched+1).length+1 ;
                                    }

                                    if(rawData[matched++] == 90) {
                                        // first letter
                                        if(rawData[matched++] == 1) {
                                            matched++ ;

                                            if(rawData[matched++] == 98) { // Field b
                                                varLen = readVarint(rawData,matched) ;
                                                matched += varLen.length + (int) varLen.value;

                                                boolean hidden ;
                                                // As in parseComic, only the presence of the h key
                                                // counts, and matched moves past the key plus one
                                                // byte.
                                                if(rawData[matched] == 104) { // Field h
                                                    matched += readVarint(rawData,matched).length+1;
                                                    hidden = true ;
                                                } else {
                                                    hidden = false ;
                                                }

                                                if(rawData[matched++] == 112) { // Field p
                                                    matched += readVarint(rawData,matched).length ;
                                                    if (rawData[matched] == 120) { // Field x
                                                        matched += readVarint(rawData,matched+1).length+1 ;
                                                    }
                                                    if (rawData[matched] == -120 && rawData[matched + 1] == 1 && rawData[matched + 2] == 1) {
                                                        matched += 3 ;
                                                    }
                                                    if (rawData[matched] == -128 && rawData[matched + 1] == 1) { // 80 01
                                                        matched += 2 ;
                                                        matched += readVarint(rawData,matched).length ;
                                                    }
                                                    if (rawData[matched++] == -112) {
                                                        if (rawData[matched++] == 1) {
                                                            matched += readVarint(rawData,matched).length ;

                                                            // field j
                                                            int next ;
                                                            while (true) {
                                                                next = matched + 1 ;
                                                                if (rawData[matched] != -102) {
                                                                    break ;
                                                                }
                                                                int after = next + 1 ;
                                                                if (rawData[next] != 1) {
                                                                    next = after ;
                                                                    break ;
                                                                }
                                                                VarintTM varID = readVarint(rawData,after) ;
                                                                matched = after + (varID.length + (int) varID.value) ;
                                                            }
                                                            matched = next - 1 ;

                                                            // status tags
                                                            while (true) {
                                                                next = matched + 1 ;
                                                                if (rawData[matched] != -94) {
                                                                    break ;
                                                                }
                                                                int after = next + 1 ;
                                                                if (rawData[next] != 1) {
                                                                    next = after ;
                                                                    break ;
                                                                }
                                                                int tagStart = after + readVarint(rawData,after).length ;
                                                                ComicStructure.Tag tag = new ComicStructure.Tag() ;
                                                                matched = tagStart + 1 ;
                                                                if (rawData[tagStart] == 8) { // tag-id
                                                                    VarintTM varID = readVarint(rawData,matched) ;
                                                                    int nameTag = matched + varID.length ;
                                                                    tag.tag_id = (int) varID.value ;
                                                                    matched = nameTag + 1 ;
                                                                    if (rawData[nameTag] == 18) { // tag-str
                                                                        VarintTM varName = readVarint(rawData,matched) ;
                                                                        int nameStart = matched + varName.length ;
                                                                        tag.tag_name = readString(rawData,nameStart,(int) varName.value) ;
                                                                        matched = (int) (nameStart + varName.value) ;
                                                                        // The Tag object is built as in parseComic, but here
                                                                        // only its id is used and nothing is pushed to a
                                                                        // collector.
                                                                        if (tag.tag_id == 2310) {
                                                                            hiddenTag = 1 ;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            matched = next - 1 ;

                                                            // author tags
                                                            while (true) {
                                                                next = matched + 1 ;
                                                                // Unlike parseComic, author entries are skipped
                                                                // whole by their length varint rather than parsed.
                                                                if (rawData[matched] != -86) {
                                                                    break ;
                                                                }
                                                                int after = next + 1 ;
                                                                if (rawData[next] != 1) {
                                                                    next = after ;
                                                                    break ;
                                                                }
                                                                VarintTM varID = readVarint(rawData,after) ;
                                                                matched = varID.length + (int) varID.value + after ;
                                                            }
                                                            matched = next - 1 ;

                                                            if(rawData[matched] == -80 && rawData[matched + 1] == 1) {
                                                                matched += readVarint(rawData, matched + 2).length + 2 ;
                                                            }

                                                            // The chapter list must begin with BA 01; any other
                                                            // pair returns early with both the 2 and 4 bits set.
                                                            if(rawData[matched] != -70 || rawData[matched + 1] != 1) {
                                                                // no chapter list
                                                                return hiddenTag + 2 + 4 ;
                                                            }
                                                        } else {
                                                            hiddenTag = 0 ;
                                                        }
                                                    } else {
                                                        hiddenTag = 0 ;
                                                    }
                                                } else {
                                                    hiddenTag = 0 ;
                                                }
                                                // Reached when a chapter list starts here, or when
                                                // the p or 90 01 keys are missing. In those cases
                                                // only the h flag and, after a full walk, the 2310
                                                // tag can add to the result.
                                                return hiddenTag + (hidden ? 2 : 0) ;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // 0 when the chain breaks before the b field, so the h key is never seen.
        return 0 ;
    }

    /**
     * Shared by every parseComic call: groups are pushed here and read back with toArray once the
     * chapter list ends.
     */
    public static final ChapterCollector chapterCollector = new ChapterCollector(null) ;
    public static final SharedCollector sharedCollector = new SharedCollector(null) ;
    /**
     * Holds Data entries between their push and the toArray call that closes each chapter group in
     * parseComic.
     */
    public static final DataCollector dataCollector = new DataCollector(null) ;

    /**
     * Decodes a little-endian base-128 varint: the low seven bits of each byte are added at
     * seven-bit steps until a byte with the high bit clear. Example: bytes AC 02 give 0x2C + (0x02
     * << 7) = 44 + 256 = 300, length 2. At most eight bytes are read.
     */
    public static VarintTM readVarint(byte[] data, int start) {
        VarintTM result = new VarintTM();
        result.value = 0L ;
        for (int i = 0; i < 8; i++) {
            // The mask drops the continuation bit before shifting, and & 0x7f also turns the
            // signed byte into a non-negative int.
            result.value += (data[start + i] & 0x7f) << (i * 7);
            if ((data[start + i] & 0x80) == 0) {
                // length is the number of bytes consumed, which callers add to their cursor.
                result.length = i + 1;
                return result;
            }
        }
        // Reached only when all eight bytes have the high bit set; length is not assigned in that
        // case.
        return result;
    }

    /**
     * Copies exactly length bytes from start and decodes them as UTF-8. A range past the array end
     * makes arraycopy throw IndexOutOfBoundsException.
     */
    public static String readString(byte[] data, int start, int length) {
        byte[] b = new byte[length];
        System.arraycopy(data, start, b, 0, length);
        return new String(b, StandardCharsets.UTF_8);
    }

    /**
     * Shared by every parseComic call for both status and author tags.
     */
    public static final TagCollector tagCollector = new TagCollector(null) ;

    /**
     * Splits raw into 127-byte blocks; any trailing partial block is ignored. Each leading block
     * contributes bytes 10 to 126 (117 bytes). The last block's header runs from offset 9 up to a
     * zero byte, and only what follows that zero is kept and placed after the other blocks. raw
     * must hold at least one full block, or the first index is negative.
     */
    public static byte[] unpackBlocks(byte[] raw) {
        int blocks = raw.length/0x7F ;
        // find the end of the header in the last block
        int pointer ;
        // The search begins at offset 9 and stops at the first zero byte or at offset 127.
        // Example: with 381 bytes there are 3 blocks, and the scan starts at 2 * 127 + 9 = 263.
        for (pointer = 9; pointer < 0x7F && raw[(blocks - 1) * 0x7F + pointer] != 0; pointer++) {}
        pointer++ ; // skip the zero byte
        // Continuing the example: a zero at offset 20 makes pointer 21, so the last block keeps
        // 127 - 21 = 106 bytes.
        int blockLen = 0x7F - pointer ;
        blocks-- ;
        // Continuing: two leading blocks give 117 * 2 + 106 = 340 bytes. The last block's 106
        // bytes go to offsets 234 to 339.
        byte[] tmp = new byte[117 * blocks + blockLen] ; // 127-10
        System.arraycopy(raw,blocks * 0x7F + pointer,tmp,117 * blocks,blockLen);

        for(int i=0;i<blocks;i++) {
            // Block i's payload starts 10 bytes into it and lands at i * 117, so block 1 fills
            // offsets 117 to 233.
            System.arraycopy(raw,i*0x7F + 10,tmp,i*117,117);
        }

        return tmp ;
    }
}
