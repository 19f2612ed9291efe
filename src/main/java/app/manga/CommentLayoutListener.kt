package app.manga

import android.view.ViewTreeObserver
import top.quadenia.dmzj.activity.ViewMangaActivity

// SKELETON
class CommentLayoutListener(val viewer: ViewMangaActivity) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {}
}
