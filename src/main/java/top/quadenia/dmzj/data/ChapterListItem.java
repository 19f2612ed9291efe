/*
 * One chapter in the bridge's list: its id and title, both fixed at construction.
 */
package top.quadenia.dmzj.data;

public final class ChapterListItem {
    public final int id;
    public final String title;

    public ChapterListItem(int id, String title) {
        this.id = id;
        this.title = title;
    }
}
