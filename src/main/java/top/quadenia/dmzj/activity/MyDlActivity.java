package top.quadenia.dmzj.activity;

import app.comic.reader.web.view.BaseActivity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import java.io.File;
import java.util.HashMap;

import top.quadenia.dmzj.ui.view.MangaCardView;
import unnamed.DeleteFileLambda;
import unnamed.DirSizeTask;
import unnamed.DispatchLambda;

/**
 * Downloads screen showing the size of the app's external files directory.
 * Below it the downloaded comics, one folder of chapter zips each.
 */
public final class MyDlActivity extends BaseActivity {
    public HashMap viewCache;

    public MyDlActivity() {
        super("我的下载", 1);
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
    @SuppressLint("SetTextI18n")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new Thread(new Runnable() {
            @Override
            public final void run() {
                // The size is computed off the main thread and posted back to the UI thread. Bytes
                // are divided by 1048576, so 5,000,000 bytes shows "4MB". If MainActivity is gone
                // this screen's own directory is used; if storage is unavailable, null is appended
                // and the text reads "nullMB".
                StringBuilder updateSizeInfo = new StringBuilder();
                Activity activity = MainActivity.getWebState().activityRef.get();
                Long noSize = null;
                File externalFilesDir = (activity != null ? activity : MyDlActivity.this).getExternalFilesDir("");
                final String txt = updateSizeInfo.append(externalFilesDir != null ? Long.valueOf(BaseActivity.getDirSize(externalFilesDir) / 1048576) : noSize)
                        .append("MB").toString();
                MyDlActivity.this.runOnUiThread(new DirSizeTask(0, MyDlActivity.this, txt));
            }
        }).start();
    }

    @Override
    protected void refresh() {
        cards().removeAllViews();
        File[] dirs = new File(getExternalFilesDir(""), MainActivity.getWebState().getRootDirName()).listFiles();
        if (dirs == null) return;
        for (final File dir : dirs) {
            String[] zips = dir.list((d, name) -> name.endsWith(".zip"));
            if (zips == null || zips.length == 0) continue;
            final MangaCardView card = addCard(dir.getName(), MyDlMarkActivity.comicIdOf(this, dir.getName()), "\n已下载" + zips.length + "话");
            // The chapter list opens once the comic is loaded, or with the downloads alone when it can't be
            card.setOnClickListener(v -> MainActivity.getWebState().openComic(card.getName(), card.getComicId(), false,
                    new DispatchLambda(12, this), new DispatchLambda(13, this)));
            card.setOnLongClickListener(v -> {
                showDialog("删除", "是否删除" + dir.getName() + "?", "确定", null, "取消",
                        new DeleteFileLambda(0, dir, this, card), null, null);
                return true;
            });
        }
    }
}
