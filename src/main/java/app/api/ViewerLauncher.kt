/*
 * Opens a comic through the shared web bridge. Once openComic succeeds, a history entry goes
 * straight to the viewer at the saved chapter, and any other entry opens the download screen's
 * chapter list. If it fails, a short toast appears on the UI thread.
 */
package app.api

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import app.fetch.PropertiesStore
import java.io.File
import top.quadenia.dmzj.activity.DlActivity
import top.quadenia.dmzj.activity.MainActivity
import top.quadenia.dmzj.activity.ViewMangaActivity

// Opens a comic by id: its chapter list, or from the history straight at the saved chapter
object ViewerLauncher {
    fun open(context: Context, comicId: Int, name: String, resume: Boolean = false, fromHistory: Boolean = false) {
        val bridge = MainActivity.getWebState()
        bridge.openComic(name, comicId, resume, {
            if (fromHistory) {
                val saved = PropertiesStore(File(context.filesDir, "progress/$comicId.properties")).read("chapterId")
                // PropertiesStore.read returns the text "null" for a missing key, so a comic with
                // no saved progress keeps the bridge's current chapterId.
                if (saved != "null") bridge.chapterId = saved.toInt()
                ViewMangaActivity.launcher.open(context, null, null, null,
                    "${bridge.getHomeUrl()}/view/$comicId/${bridge.chapterId}.html")
            } else {
                context.startActivity(Intent(context, DlActivity::class.java))
            }
        }, {
            (context as? Activity)?.runOnUiThread {
                Toast.makeText(context, "无法打开漫画", Toast.LENGTH_SHORT).show()
            }
        })
    }
}
