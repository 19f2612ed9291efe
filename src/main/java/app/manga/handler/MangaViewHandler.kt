/*
 * Drives the manga reader activity through numbered messages on the given looper: page loading,
 * the info card animation, the loading dialog and the clock line. The activity is held weakly, and
 * most paths skip their work when it is gone. loadPages posts one message 4 per page in the
 * current window. When the window runs past the end, it also posts message 6, which hides the
 * unused image slots, attaches the comment page and hides the dialog. Messages 9, 10 and 14 first
 * post 7 to show the dialog, then 11 or 12, which call loadPages. This way the dialog shows before
 * pages are queued.
 */
package app.manga.handler

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import app.manga.CommentLayoutListener
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import top.quadenia.dmzj.activity.MainActivity
import top.quadenia.dmzj.activity.ViewMangaActivity
import top.quadenia.dmzj.ui.view.ScaleImageView
import top.quadenia.dmzjweb.R

class MangaViewHandler(
    activity: ViewMangaActivity,
    looper: Looper
) : Handler(looper) {
    val activityRef = WeakReference(activity)
    /**
     * The dialog is created once, at construction, and stays null if the activity is already gone.
     */
    val unzipDialog = activityRef.get()?.run { Dialog(this).apply {
        setContentView(R.layout.dialog_unzipping)
    } }

    fun loadPages(start: Int = activityRef.get()?.pageOffset ?: 0, count: Int = activityRef.get()?.pagesPerLoad ?: 20) {
        val sizeTmp = activityRef.get()?.run {
            // The page total drops one slot when the comment page is enabled, or when the activity
            // reference is lost here; for example, 25 pages with a comment page gives 24.
            pageCount() - if(activityRef.get()?.commentPageEnabled != false) 1 else 0
        } ?: 0
        if(sizeTmp > 0) {
            val overflow = start + count > sizeTmp
            // For example, with 24 pages, start 20 and count 20, this overflows and last is 3, so
            // pages 20 to 23 are queued and message 6 hides slots 4 to 19.
            val last = (if(overflow) sizeTmp - start else count) - 1
            // last is negative when start is at or past the end; then the dialog gets hidden
            // through messages 8 and 15, and message 6 hides every view.
            if (last >= 0) for (i in 0..last) {
                val n = start + i
                // arg2 is 1 only for the second-to-last queued page
                val flag = i == last - 1
                // arg1 is the absolute page number, while the view is taken by window slot i; when
                // only one page is queued, no page gets the flag.
                obtainMessage(4, n, if(flag) 1 else 0, activityRef.get()?.scaleImageViews?.get(i)).sendToTarget()
            } else sendEmptyMessage(8)
            // maxOf keeps the first hidden slot at 0 when last is negative.
            if(overflow) obtainMessage(6, maxOf(last + 1, 0), count).sendToTarget()
            activityRef.get()?.afterPagesQueued()
        }
    }
    private var infoTranslation = -1f
    /**
     * -1 marks the offset as not read yet; once read, it is cached, including a 0 taken when the
     * static viewManga is absent.
     */
    private fun getInfoTranslation() = if(infoTranslation < 0) (ViewMangaActivity.viewManga?.get()?.infoCardOffset ?: 0f).apply { infoTranslation = this } else infoTranslation
    private fun getInfoCard() = activityRef.get()?.findViewById<View>(R.id.infcard)
    private var infoShown = false
    @SuppressLint("SimpleDateFormat", "SetTextI18n")
    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        when(msg.what) {
            // Messages 1 and 2 act only from the matching state, so repeats do nothing, while 3
            // runs whichever animation the current state allows and flips it.
            1 -> if(infoShown) showInfo().apply { infoShown = false }
            2 -> if(!infoShown) hideInfo().apply { infoShown = true }
            3 -> if(infoShown) {
                showInfo()
                infoShown = false
            } else {
                hideInfo()
                infoShown = true
            }
            4 -> {
                val view = msg.obj as ScaleImageView
                activityRef.get()?.loadImage(view, msg.arg1, msg.arg2)
            }
            5 -> {
                activityRef.get()?.run { (msg.obj as ScaleImageView).visibility = View.GONE }
            }
            6 -> activityRef.get()?.let { v ->
                for(i in msg.arg1 until msg.arg2) {
                    // Each slot is hidden through its own message 5, so the hiding runs after this
                    // message, on later turns of the loop.
                    v.handler.obtainMessage(5, v.scaleImageViews!![i]).sendToTarget()
                }
                if(v.commentPageEnabled) {
                    // Inflating against psivl without attaching gives layout params from that
                    // parent; the page is then added explicitly at the end.
                    v.commentPage = v.layoutInflater.inflate(R.layout.page_comment,
                        v.findViewById<LinearLayout>(R.id.psivl), false)
                    v.initCommentPage()
                    v.commentPage?.viewTreeObserver?.addOnGlobalLayoutListener(CommentLayoutListener(v))
                    v.findViewById<LinearLayout>(R.id.psivl).addView(v.commentPage)
                }
                v.handler.unzipDialog?.hide()
            }
            7 -> unzipDialog?.show()
            // Sending 15 from another thread means the hide lands behind messages already waiting
            // in the queue.
            8 -> Thread { sendEmptyMessage(15) }.start()
            9 -> {
                val d = msg.arg1
                sendEmptyMessage(7)
                obtainMessage(11, d, 0).sendToTarget()
            }
            10 -> {
                sendEmptyMessage(7)
                sendEmptyMessage(12)
            }
            11 -> loadPages(msg.arg1)
            12 -> loadPages()
            13 -> {
                unzipDialog?.hide()
                activityRef.get()?.onLoadingHidden()
            }
            14 -> {
                // This rounds the 1-based current page down to the start of its window; page 45
                // with 20 per load gives 44 / 20 * 20 = 40.
                val fp = (ViewMangaActivity.currentPage - 1) / (activityRef.get()?.pagesPerLoad ?: 20) * (activityRef.get()?.pagesPerLoad ?: 20)
                sendEmptyMessage(7)
                obtainMessage(11, fp, 0).sendToTarget()
            }
            15 -> unzipDialog?.hide()
            // The text is the time as HH:mm, then a weekday label chosen from Calendar.DAY_OF_WEEK
            // (where 1 is Sunday), then the shared status text.
            22 -> activityRef.get()?.run { findViewById<TextView>(R.id.idtime)?.text = "${
                SimpleDateFormat("HH:mm").format(Date())
            }${
                when(Calendar.getInstance().get(Calendar.DAY_OF_WEEK)){
                    1->"周日"
                    2->"周一"
                    3->"周二"
                    4->"周三"
                    5->"周四"
                    6->"周五"
                    7->"周六"
                    else->""
                }
            }${MainActivity.getWebState().statusText}" }
        }
    }
    private fun showInfo() {
        // The card slides to the cached offset while its inner card fades from 0.8 to 0.3 alpha
        // over 233 ms.
        ObjectAnimator.ofFloat(getInfoCard()?.findViewById<CardView>(R.id.idc),
            "alpha", 0.8f, 0.3f).setDuration(233).start()
        ObjectAnimator.ofFloat(getInfoCard(),
            "translationY", 0f, getInfoTranslation()).setDuration(233).start()
    }

    private fun hideInfo() {
        getInfoTranslation()
        ObjectAnimator.ofFloat(getInfoCard()?.findViewById<CardView>(R.id.idc),
            "alpha", 0.3f, .8f).setDuration(233).start()
        // This reverses showInfo, sliding back to 0 and raising the alpha again.
        ObjectAnimator.ofFloat(getInfoCard(),
            "translationY", getInfoTranslation(), 0f).setDuration(233).start()
    }
}
