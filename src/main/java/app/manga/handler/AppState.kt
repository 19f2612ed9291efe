/*
 * Turns message codes into actions on the main screen, which it reaches through the static
 * activityRef; with no live screen, every message is dropped. Codes load the my and login pages,
 * send a target url to the web view or the viewer, set the avatar, open MyActivity, ask the
 * first-run question and show or hide the comic-page buttons.
 */
package app.manga.handler

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.ImageView
import app.ui.ActivityHolder
import com.bumptech.glide.Glide
import java.lang.ref.WeakReference
import top.quadenia.dmzj.activity.MainActivity
import top.quadenia.dmzj.activity.MyActivity
import top.quadenia.dmzjweb.R
import unnamed.ActivityLambda
import unnamed.DispatchLambda
import unnamed.OldUserLambda
import unnamed.TabClickListener

/**
 * The main screen's handler, on the main looper; other screens and the bridge post to it.
 */
class AppState : Handler(Looper.getMainLooper()) {
    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        // activityRef is only a weak reference, so the main screen can be collected while messages
        // are still queued.
        val ma = activityRef?.get() ?: return
        val bridge = MainActivity.getWebState()
        val web = bridge.webView
        when (msg.what) {
            2 -> web?.loadUrl(bridge.getHomeUrl() + "/my.html")
            9 -> web?.loadUrl(bridge.getHomeUrl() + "/login.html")
            3 -> MainActivity.targetUrl?.also {
                // Chapter page urls go to DispatchLambda kind 9 instead of the web view: for
                // example, <home>/view/12/345.html matches, while <home>/info/12.html is loaded in
                // the web view.
                if (it.matches(Regex(Regex.escape(bridge.getHomeUrl()) + "/view/\\d+/\\d+\\.html"))) DispatchLambda(9, it).invoke()
                else web?.loadUrl(it)
            }
            4 -> ma.findCachedViewById(R.id.my)?.let { (it as ImageView).setImageResource(R.drawable.load) }
            5 -> ma.findCachedViewById(R.id.my)?.let { Glide.with(ma).load(bridge.getAvatar()).into(it as ImageView) }
            6 -> ma.startActivity(Intent(ma, MyActivity::class.java))
            8 -> ActivityLambda.first.invoke()
            0xc -> ma.setTitle(R.string.app_name)
            // First-run notice, shown until the user answers it
            -1 -> if (bridge.getPreferences()?.getBoolean("isOldUser", false) != true) {
                ma.showDialog("提示", "本应用是网页版的客户端，是否继续使用?", "继续使用", "记住并退出", "退出", {
                    OldUserLambda(2, ma).invoke()
                    DispatchLambda(15, ma).invoke()
                }, { OldUserLambda(1, ma).invoke() }, { OldUserLambda(0, ma).invoke() })
            }
            // The comic page's buttons show only on a comic page
            0 -> {
                // A missing web view or url counts as not being on a comic page.
                val onComic = web?.url?.startsWith(bridge.getHomeUrl() + "/info") == true
                for ((id, kind) in arrayOf(R.id.dl to 3, R.id.ta0 to 4, R.id.ta1 to 5)) {
                    ma.findCachedViewById(id)?.apply {
                        visibility = if (onComic) View.VISIBLE else View.GONE
                        // Each button gets a fresh listener on every message 0, with kinds 3, 4
                        // and 5 going to dl, ta0 and ta1.
                        setOnClickListener(TabClickListener(5, DispatchLambda(kind, ActivityHolder(ma))))
                    }
                }
            }
        }
    }

    companion object {
        @JvmField
        var activityRef: WeakReference<MainActivity>? = null
    }
}
