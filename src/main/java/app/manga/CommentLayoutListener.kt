package app.manga

import android.view.View
import android.view.ViewTreeObserver
import top.quadenia.dmzj.activity.ViewMangaActivity
import top.quadenia.dmzjweb.R

// Makes the comment page at least one screen tall once it is laid out, then stops listening
class CommentLayoutListener(val viewer: ViewMangaActivity) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        viewer.commentPage?.apply {
            viewTreeObserver.removeOnGlobalLayoutListener(this@CommentLayoutListener)
            minimumHeight = viewer.findViewById<View>(R.id.psv).height
        }
    }
}
