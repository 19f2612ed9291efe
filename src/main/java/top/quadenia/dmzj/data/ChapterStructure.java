/*
 * Chapter data as Gson fills it: id, title and page image URLs.
 */
package top.quadenia.dmzj.data;

public class ChapterStructure {
    public int chapter_id;
    public String title;
    public String[] page_url;
    public String[] page_url_hd;
}
