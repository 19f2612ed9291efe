/*
 * Lists marked chapters that have not been downloaded yet, and maps a downloaded comic's title
 * back to its id. Marks live in files named marks/<comicId>.properties; refresh and comicIdOf both
 * read them through marks, and refresh skips any mark whose chapter zip already exists.
 */
package top.quadenia.dmzj.activity;

import app.comic.reader.web.view.BaseActivity;

import android.content.Context;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import app.api.MangaApi;
import top.quadenia.dmzj.ui.view.MangaCardView;
import unnamed.MangaOpenLambda;
import unnamed.TabClickListener;

public final class MyDlMarkActivity extends BaseActivity {
    public HashMap viewCache;

    public MyDlMarkActivity() {
        super("下载标记(不含已下载)", 2);
    }

    @Override
    public View findCachedViewById(int id) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View) viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    @Override
    protected void refresh() {
        cards().removeAllViews();
        File[] files = new File(getFilesDir(), "marks").listFiles();
        if (files == null) return;
        for (File file : files) {
            for (String mark : marks(file)) {
                // A mark "Title/Ch 3" gives slash 5, comic "Title" and chapter "Ch 3"; a mark with
                // no '/' makes substring throw.
                int slash = mark.indexOf('/');
                if (MangaApi.INSTANCE.getChapterZipFile(getExternalFilesDir(""), mark.substring(0, slash), mark.substring(slash + 1)).exists()) continue;
                // The comic id is the file name without ".properties", so 123.properties gives
                // 123; a non-numeric name throws NumberFormatException.
                MangaCardView card = addCard(mark.substring(0, slash), Integer.parseInt(file.getName().replace(".properties", "")), "\n" + mark.substring(slash + 1));
                card.setOnClickListener(new TabClickListener(5, new MangaOpenLambda(1, this, card)));
            }
        }
    }

    // The selected chapters of one marks/<comicId>.properties, each "<comic title>/<chapter title>"
    public static ArrayList<String> marks(File file) {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            // A file that fails to load still yields whatever was read before the error, possibly
            // nothing.
            e.printStackTrace();
        }
        ArrayList<String> marks = new ArrayList<>();
        for (String key : props.stringPropertyNames()) {
            // Values equal to the text "null" are not marks; the order follows the key set and is
            // not fixed.
            if (!props.getProperty(key).equals("null")) marks.add(props.getProperty(key));
        }
        return marks;
    }

    // The id of a downloaded comic, from the marks its chapters were selected with; -1 if none
    public static int comicIdOf(Context context, String title) {
        File[] files = new File(context.getFilesDir(), "marks").listFiles();
        if (files != null) for (File file : files) {
            for (String mark : marks(file)) {
                // Matching on title plus "/" keeps "Ab" from matching a mark for "Abc/..."; the
                // first matching file wins.
                if (mark.startsWith(title + "/")) return Integer.parseInt(file.getName().replace(".properties", ""));
            }
        }
        return -1;
    }
}
