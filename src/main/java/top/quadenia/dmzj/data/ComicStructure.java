/*
 * A comic's fields: id, title, cover, hide flags, status and author tags, and its chapter groups.
 */
package top.quadenia.dmzj.data;

public class ComicStructure {
    public int id;
    public String title;
    public String cover;
    public String first_letter;
    public int hidden;
    public int deep_hide;
    public int isHideChapter;
    public int last_update_chapter_id;
    public Tag[] status;
    public Tag[] authors;
    public Chapters[] chapters;

    public static class Tag {
        public int tag_id;
        public String tag_name;
    }

    /**
     * A titled group of chapters; DlActivity places the title before the chapter whose id matches
     * data[0].
     */
    public static class Chapters {
        public String title;
        public Data[] data;

        public static class Data {
            public int chapter_id;
            public String chapter_title;
        }
    }
}
