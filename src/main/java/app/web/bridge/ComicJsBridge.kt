/*
 * Connects a WebView page to the app's comic data. Page scripts call the @JavascriptInterface
 * methods to report the user id, login state, avatar, title, HTML version and comic id, which are
 * kept in fields or in the default shared preferences. Native code asks MangaApi for a comic's
 * detail, and the reply reaches loadComic through nested ResponseHandler objects around a
 * ComicLoadRequest; loadComic unpacks the blocks, sets comic (which rebuilds chapterTitles) and
 * builds chapterItems. readChapterJson fetches the comic json into chapterJson, which
 * getHiddenFlags, readFirstLetter, isMangaMissing, isVersionOutdated and downloadThen all read.
 * Because the activity is held weakly, most calls fall back to null, defaults or doing nothing
 * once it is gone.
 */
package app.web.bridge

import app.api.MangaApi
import app.comic.web.bridge.ComicLoadRequest
import app.comic.web.bridge.ProbeRequest
import app.fetch.ComicParser
import app.fetch.DialogSink
import app.fetch.FetchThread
import app.fetch.FetchTask
import app.fetch.PropertiesStore
import app.manga.handler.AppState
import app.util.TaskRunner
import app.util.collections.ObjectRef
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.preference.PreferenceManager
import android.util.JsonReader
import android.util.JsonToken
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.io.StringReader
import java.lang.ref.WeakReference
import java.util.concurrent.FutureTask
import java.util.concurrent.atomic.AtomicInteger
import top.quadenia.dmzj.activity.MainActivity
import top.quadenia.dmzj.data.ChapterListItem
import top.quadenia.dmzj.data.ComicStructure
import top.quadenia.dmzj.data.ConflictStructure
import top.quadenia.dmzjweb.R
import unnamed.ResponseHandler

class ComicJsBridge(activity: MainActivity) {
    /**
     * A weak reference lets the activity be collected while the bridge lives, so every use goes
     * through get() and null-safe calls.
     */
    @JvmField val activityRef: WeakReference<MainActivity> = WeakReference(activity)
    private val filesDir: File? = activityRef.get()?.filesDir
    /**
     * Read once at construction from the asset my.js; null if the activity was already gone.
     */
    @JvmField val scriptSource = activityRef.get()?.assets?.open("my.js")?.readBytes()?.decodeToString()
    /**
     * Masks the night bits of uiMode; with no activity uiMode counts as 0, so darkMode is false.
     */
    private val darkMode = ((activityRef.get()?.resources?.configuration?.uiMode ?: 0) and Configuration.UI_MODE_NIGHT_MASK)==Configuration.UI_MODE_NIGHT_YES
    /**
     * The preference defaults to true, but with no activity there are no preferences and the value
     * is false.
     */
    private val forceOldHtml = getPreferences()?.getBoolean("forceUseOld", true) ?: false
    /**
     * Raw text of the last comic json fetch, or null when the fetch failed; it may also hold one
     * of the sentinel texts checked by isMangaMissing and isVersionOutdated.
     */
    private var chapterJson: String? = null
    var comic: ComicStructure? = null
        set(value) {
            // Each assignment rebuilds chapterTitles from every chapter group, and assigning null
            // leaves the map empty.
            field = value
            chapterTitles.clear()
            value?.chapters?.forEach {
                it.data.forEach { data ->
                    chapterTitles[data.chapter_id] = data.chapter_title
                }
            }
        }
    // A repeated name or the comic's own title clears the stored name
    var bookName: String? = null
        set(value) {
            // If the comic's title is "A", setting "A" stores null, so getComicName falls back to
            // comic.title.
            field = if (value == field || value == comic?.title) null else value
        }
    var lastTitle: String? = null
        set(value) {
            // A new value updates the title of the activity held by AppState on the UI thread and
            // is passed on to bookName; repeating the current value stores null, so setting "A"
            // twice and then once more counts the third call as new.
            field = if (value != field) {
                AppState.activityRef?.get()?.also { ma ->
                    ma.runOnUiThread {
                        ma.title = value
                    }
                }
                bookName = value
                value
            } else {
                null
            }
        }
    var uid = -1
        get() {
            // A non-positive value means unknown, so the saved "uid" is tried (default -10, or -11
            // when there are no preferences), and only a positive saved value is cached.
            if (field <= 0) {
                val saved = getPreferences()?.getInt("uid", -10) ?: -11
                if (saved > 0) {
                    field = saved
                    return saved
                }
            }
            return field
        }
        set(s) {
            // While logged in, a non-positive id is ignored, so a logged-in user's id is never
            // replaced by an unknown one; other values are written to the field and to the
            // preferences.
            if (isLoggedIn() && s <= 0) return
            field = s
            getPreferences()?.edit()?.apply {
                putInt("uid", s)
                apply()
            }
        }
    private var chapterUrl: String? = null
    var chapterItems = arrayOf<ChapterListItem>()
    private var chapterTitles = HashMap<Int,String>()
    private var pendingLoad = false
    /**
     * Chapter id used only while chapterUrl is null.
     */
    private var fallbackChapterId = -1
    @JvmField var comicId = -1
    val webView get() = activityRef.get()?.findViewById<WebView>(R.id.w)
    /**
     * 2 means the user accepted the resume dialog; checkProgress resets any other value to 0.
     */
    @JvmField var progressState = 0
    /**
     * Last saved chapter offered in the resume dialog, so the same record is not offered again.
     */
    private var lastChapterId = 0
    @JvmField var resumeFlag = false
    private var searchClicked = false
    /**
     * Last raw block data given to loadComic; later calls that pass null reuse it.
     */
    private var packedData: ByteArray? = null
    @JvmField var newHtml = false
    private var locationHref: String? = null
    @JvmField var bookJsonFromWeb = false
    var useApiUrl = false
    private var avatarUrl:String? = null

    /**
     * Takes the text after the last '/' and before ".html", so ".../12/345.html" gives 345; text
     * that is not a number throws NumberFormatException.
     */
    var chapterId: Int
        get() = chapterUrl?.run { val s = substring(lastIndexOf("/") + 1); Integer.parseInt(s.substringBefore(".html")) }?: fallbackChapterId
        set(w) {
            if (chapterUrl == null) {
                fallbackChapterId = w
            }
        }

    /**
     * Opens the home page as soon as the bridge is created, on the UI thread.
     */
    init {
        activityRef.get()?.runOnUiThread {
            activity.findViewById<WebView>(R.id.w)?.loadUrl(getHomeUrl())
        }
    }

    // One load at a time: the parser's collectors and the chapter list are shared by overlapping loads
    @Synchronized
    fun loadComic(data: ByteArray?, startCache: Boolean, onSuccess: ()->Unit, onFailed: (()-> Unit)?) {
        try {
            // Non-null data replaces packedData; null data reloads the block data held before, and
            // with neither nothing runs and no callback fires.
            data?.also {
                packedData = it
            }
            (data ?:packedData)?.also {
                val d = ComicParser.unpackBlocks(it)
                // A comic with more than 22 blocks and hidden flags below 4 loads normally; for
                // example, flags of 4, or only 20 blocks, take the hidden branch.
                if (d.size > 22 && ComicParser.readHiddenFlags(d) < 4) {
                    comic = ComicParser.parseComic(d)
                    // The lastTitle setter also passes the title to bookName, and bookName =
                    // comic?.title then stores null because it equals the comic's title, so
                    // getComicName reads comic.title.
                    lastTitle = comic?.title
                    // A placeholder name of the caller gives way to the comic's own title
                    bookName = comic?.title
                    if (startCache) {
                        // Started with an empty block, so chapter items are built without waiting
                        // for it.
                        downloadThen { }
                    }
                    rebuildChapterItems()
                    activityRef.get()?.comicLoaded = true
                    onSuccess()
                } else {
                    // With 22 or fewer blocks there is nothing to parse, so an empty
                    // ComicStructure stands in, marked hidden like any other.
                    comic = if (d.size > 22) ComicParser.parseComic(d) else ComicStructure()
                    val c = comic
                    c?.hidden = 1
                    c?.deep_hide = 1
                    if (c?.title != null) {
                        lastTitle = c.title
                    }
                    // A hidden comic lists no chapters
                    chapterItems = arrayOf()
                    activityRef.get()?.runOnUiThread {
                        Toast.makeText(
                            activityRef.get(),
                            "The book is hidden",
                            Toast.LENGTH_LONG
                        ).show()
                        // onSuccess runs only if downloadThen starts its thread; without
                        // startCache, onFailed runs instead.
                        if (startCache) downloadThen { onSuccess() } else onFailed?.invoke()
                    }
                }
            }
        } catch (e: Exception) {
            // On any failure a toast is shown, and neither callback runs.
            e.printStackTrace()
            activityRef.get()?.runOnUiThread {
                Toast.makeText(activityRef.get(), "无法加载本地缓存", Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun probeStructureVersion(data: ByteArray?, callback: (Int) -> Unit) {
        try {
            (data ?:packedData)?.also {
                val d = ComicParser.unpackBlocks(it)
                // The callback gets 4 for 22 or fewer blocks, the parsed hidden flags otherwise,
                // and 3 when there is no data or parsing throws.
                callback(if (d.size <= 22) 0x4 else ComicParser.readHiddenFlags(d))
            } ?: callback(0x3)
        } catch (e: Exception) {
            e.printStackTrace()
            callback(0x3)
        }
    }

    fun updatePageCount(ic: Int = currentComicId(), cc: Int = chapterId,
                        doWhenFinish: (ByteArray?)->Unit) {
        // Default arguments are evaluated at the call, so they use the comic and chapter current
        // at that moment.
        val queryUrl = if(useApiUrl)
            "https://m.dmzj.com/chapinfo/$ic/$cc.html"
        else
            MangaApi.apiUrl("chapter/${ic}/${cc}.json", "")
        // The fetch runs on its own thread, so doWhenFinish runs off the caller's thread.
        FetchThread(queryUrl) { doWhenFinish(it) }.start()
    }

    // Feeds every top-level entry of the comic json to the block
    @Throws(IOException::class)
    fun readChapterJson(block: (JsonReader) -> Unit): Boolean {
        // When a resume was requested, the fetch is skipped and the json held from the last fetch
        // is read again.
        val resume = consumeResumeFlag()
        if (!resume) {
            val url = MangaApi.getComicJson(currentComicId())
            val task = FutureTask(FetchTask(url, ObjectRef(), "https://www.dmzj.com"))
            TaskRunner.execute(task)
            val bytes = try {
                // Blocks the calling thread until the fetch ends; a failed fetch leaves
                // chapterJson null, so the method returns false just below.
                task.get()
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            chapterJson = bytes?.decodeToString()
        }
        if (isMangaMissing()) return false
        if (isVersionOutdated()) {
            // The block must read one name and one value per call; this synthetic object holds
            // only a null "status", so it gets exactly one call and the callers' null-status
            // branches run.
            val reader = JsonReader(StringReader("{\"status\":null}"))
            reader.beginObject()
            // Puts back the resume flag consumed above, so the next read also reuses the held
            // json.
            resumeFlag = resume
            block(reader)
            reader.endObject()
            reader.close()
            return true
        }
        var ok = false
        try {
            chapterJson?.also {
                val reader = JsonReader(StringReader(it))
                reader.beginObject()
                while (reader.hasNext()) {
                    // Each call must consume exactly one name-value pair, or hasNext and endObject
                    // fail and the method returns false after a toast.
                    block(reader)
                }
                reader.endObject()
                reader.close()
            }
            ok = true
        } catch (e: Exception) {
            e.printStackTrace()
            activityRef.get()?.runOnUiThread {
                Toast.makeText(activityRef.get(), "无法加载当前的漫画", Toast.LENGTH_SHORT).show()
            }
        }
        return ok
    }

    fun hideElement(cName: String, dispMode: String) {
        // 获取WebView实例
        webView?.apply {
            // 通过JavaScript代码设置元素可见性
            val jsCode = "javascript:(function hide(){document.getElementsByClassName(\"$cName\")[0].style.display=\"$dispMode\";})();"
            loadUrl(jsCode)
        }
    }

    fun clickElement(cName: String, index: Int) {
        webView?.loadUrl("javascript:document.getElementsByClassName(\"$cName\")[$index].click();")
    }

    @Throws(IOException::class, InterruptedException::class)
    fun getHiddenFlags(): Int {
        // Starts as true, so a json without "hidden", or a missing comic for which readChapterJson
        // returns false, counts as hidden.
        var isHidden = true
        var needProbe = false
        readChapterJson {
            when (it.nextName()) {
                "status" -> if (it.peek() == JsonToken.NULL) {
                    it.nextNull()
                    needProbe = true
                } else it.skipValue()
                "hidden" -> isHidden = it.nextInt() != 0
                else -> it.skipValue()
            }
        }
        if (needProbe) {
            val result = AtomicInteger(-1)
            val callback: (Int) -> Unit = { result.set(it) }
            // Nothing loaded yet: the comic's detail is fetched for the probe
            if (packedData == null) MangaApi.fetchComicDetail(currentComicId(), uid, ResponseHandler(0, ResponseHandler(4, ProbeRequest(this, callback))))
            else Thread { probeStructureVersion(null, callback) }.start()
            // Polls every 233 ms with no timeout, so the calling thread blocks until the probe
            // callback sets a value of 0 or more.
            while (true) {
                if (result.get() >= 0) return result.get()
                Thread.sleep(233)
            }
        }
        return (if (pendingLoad) 1 else 0) + if (isHidden) 2 else 0
    }

    fun readFirstLetter(): Char {
        // '#' is returned when the json has no usable "first_letter".
        var title = '#'
        var useCache = false
        readChapterJson {
            when (it.nextName()) {
                "first_letter" -> it.nextString().also { str ->
                    if (str.isNotEmpty()) title = str[0]
                }
                "status" -> if (it.peek() == JsonToken.NULL) {
                    it.nextNull()
                    useCache = true
                } else it.skipValue()
                else -> it.skipValue()
            }
        }
        if(!useCache){
            return title
        }
        var tmp = '$'
        // The parser's '$' is treated as not ready yet, so packed data is unpacked again every 233
        // ms; with no packed data, or on an error, the json's letter or '#' is returned.
        while (tmp == '$') {
            tmp = try {
                packedData?.let {
                    val d = ComicParser.unpackBlocks(it)
                    ComicParser.readFirstLetter(d)
                } ?: title
            } catch (e: Exception) {
                e.printStackTrace()
                title
            }
            if(tmp == '$') Thread.sleep(233)
        }
        return tmp
    }

    fun openComic(title: String, id: Int, resume: Boolean, doWhenFinish: ()->Unit, onFailed: (()-> Unit)?) {
        bookName = (title)
        // Clearing chapterUrl makes chapterId come from fallbackChapterId until a new url is set.
        chapterUrl = null
        // Set before haveJson, which reads it through currentComicId.
        comicId = id
        resumeFlag = resume
        haveJson(true, { doWhenFinish() }, { onFailed?.invoke() })
    }

    // Fetches the comic's detail; an answer that can't be decrypted loads the comic already held
    fun haveJson(startCache: Boolean, doWhenFinish: ()->Unit, onFailed: (()->Unit)?) {
        MangaApi.fetchComicDetail(currentComicId(), uid,
            ResponseHandler(0, ResponseHandler(6, ComicLoadRequest(this, startCache, doWhenFinish, onFailed))))
    }

    fun downloadThen(runAfterDl: () -> Unit) {
        // An outdated answer is itself a non-null, non-missing json, so the two branches together
        // start the thread when a comic name exists and chapterJson is neither null nor the
        // missing sentinel; otherwise runAfterDl never runs.
        val thread = if (!isMangaMissing() && getComicName() != null && !isVersionOutdated()) {
            Thread { runAfterDl() }
        } else {
            if (!isVersionOutdated() || getComicName() == null) return
            Thread { runAfterDl() }
        }
        thread.start()
    }

    @JavascriptInterface
    fun setUserName(usr: String) {
                    // An empty name is ignored, so a saved name is never blanked.
                    if (usr != "") {
                        getPreferences()?.edit()?.apply {
                            putString("username", usr)
                            apply()
                        }
                     }
    }

    @JavascriptInterface
    fun setLocationHref(loc: String) {
        locationHref = loc
    }

    @JavascriptInterface
    fun dark() = darkMode.toString()

    @JavascriptInterface
    fun resetTitleBar() {
        MainActivity.mainHandler?.sendEmptyMessage(0xc)
    }

    @JavascriptInterface
    fun checkProgress() {
        // Runs only for a known user who has not turned off the check with "noChkInfo".
        if (uid > 0 && getPreferences()?.getBoolean("noChkInfo", false) != true) {
            val state = progressState
            // An accepted resume (2) is kept; 1 is reset to 0 but not checked on this call, and 0
            // or less triggers the check.
            if (state != 2) {
                progressState = 0
            }
            if (state <= 0) {
                checkSavedProgress(activityRef.get())
            }
        }
    }

    fun checkSavedProgress(dialog: DialogSink?) {
        // One properties file per comic id under filesDir/progress; the text "null" read back is
        // treated as an absent value.
        val props = PropertiesStore(File("$filesDir/progress/${currentComicId()}.properties"))
        val savedChapter = props.read("chapterId")
        val savedChapterId = if (savedChapter != "null") Integer.parseInt(savedChapter) else -1
        val savedPage = props.read("page")
        var page = -1
        if (savedPage != "null") {
            // A page value that is not a number throws NumberFormatException here, and nothing in
            // this method catches it.
            page = Integer.parseInt(savedPage)
        }
        val name = props.read("name")
        if (savedChapterId > 0 && page > 0 && name != "null" && savedChapterId != lastChapterId) {
            lastChapterId = savedChapterId
            dialog?.showDialog("存在观看记录",
                "读到${name}第${page}页，是否继续观看?",
                "确定", null, "取消", {
                    // Sets only fallbackChapterId, so it takes effect only while chapterUrl is
                    // null.
                    chapterId = savedChapterId
                    progressState = 2
                }, null, null)
        }
    }

    fun saveChapterTitle(t: String?) {
        t?.apply {
            // Stored under the current chapterId; a null title is ignored.
            chapterTitles[chapterId] = this
        }
    }

    @JavascriptInterface
    fun setAvatar(login: String?, url: String?) {
        when (login) {
            "true" -> {
                // The url is stored when no login is recorded yet, or when it starts with the
                // expected avatar host prefix; since isLogin is set only afterwards, the first
                // login accepts any url.
                if (!isLoggedIn() ||
                    (url ?: "").startsWith("https://avatar.dmzj.com")
                ) {
                    avatarUrl = url
                    getPreferences()?.edit()?.apply {
                        putString(
                            "avatarurl",
                            url
                        )
                        apply()
                    }
                }
                getPreferences()?.edit()?.apply {
                    putBoolean("isLogin", true)
                    apply()
                }
            }
        }
        // Sent on every call: 5 when a login is recorded, 4 otherwise.
        MainActivity.mainHandler?.sendEmptyMessage(if (isLoggedIn()) 5 else 4)
    }

    fun getAvatar(): String? {
        if (avatarUrl == null) {
            val saved = getPreferences()?.getString("avatarurl", "") ?: ""
            // An empty saved value counts as no avatar, so null is returned.
            if (saved != "") {
                avatarUrl = saved
                return saved
            }
        }
        return avatarUrl
    }

    @JavascriptInterface
    fun setUserId(usr: String) {
        // Text that is not a number throws NumberFormatException; through the uid setter, a
        // non-positive id is ignored while logged in.
        uid = usr.toInt()
    }

    @JavascriptInterface
    fun getUserId(): String {
        return uid.toString()
    }

    @JavascriptInterface
    fun isUsingVerticalView(): String {
        // Logged-out users always get "true"; known users get the "useWeb2View" preference, or
        // "false" with no preferences.
        if (uid > 0) {
            getPreferences()?.let {
                return it.getBoolean("useWeb2View", false).toString()
            }
            return false.toString()
        }
        return true.toString()
    }

    @JavascriptInterface
    fun setHTMLVersion(s: String) {
        // Any text other than "new" or "old" leaves newHtml unchanged.
        when (s) {
            "new" -> newHtml = true
            "old" -> newHtml = false
        }
    }

    @JavascriptInterface
    fun tellSearchClicked() {
        searchClicked = false
    }

    @JavascriptInterface
    fun setBookJsonUsingApi() {
        // Cleared first and set to true only when the API load succeeds, so it stays false after a
        // failure.
        bookJsonFromWeb = false
        haveJson(true, { bookJsonFromWeb = true }, null)
    }

    @JavascriptInterface
    fun setSearch2Dl() {
        MainActivity.mainHandler?.sendEmptyMessage(8)
    }

    @JavascriptInterface
    fun setTitle(title: String) {
        lastTitle = title
    }

    @JavascriptInterface
    fun loginStatus(): String {
        return (getPreferences()?.getBoolean("isLogin", false) ?: false).toString()
    }

    @JavascriptInterface
    fun home() = getHomeUrl()

    fun isLoggedIn() = getPreferences()?.getBoolean("isLogin", false) ?: false

    @JavascriptInterface
    fun setComicId(id: String) {
        // Text that is not a number throws NumberFormatException.
        comicId = id.toInt()
    }

    fun rebuildChapterItems() {
        // Groups are walked in order and entries within each group, and a conflict entry replaces
        // that chapter's title; with {12:"Extra"}, chapter 12 is listed as "Extra".
        chapterItems = arrayOf()
        val conflicts = getConflicts(activityRef.get()?.getExternalFilesDir(""))
        comic?.chapters?.forEach {
            it.data?.forEach { data ->
                val id = data.chapter_id
                chapterItems += ChapterListItem(id, if (conflicts.containsKey(id)) conflicts[id] else data.chapter_title)
            }
        }
    }

    // Titles stored in conflict.json override the chapter titles of the comic
    fun getConflicts(dir: File?): HashMap<Int, String> {
        val base = (dir ?: File("")).canonicalFile
        val file = File(dir, "${getComicName()}/conflict.json")
        // Canonical paths keep the file inside dir, so a comic name such as "../x" yields an empty
        // structure instead of a file outside it.
        if (!file.canonicalFile.startsWith(base)) return ConflictStructure()
        if (!file.exists()) {
            file.parentFile?.also {
                if (!it.exists()) it.mkdirs()
            }
            // A missing file is created empty; Gson returns null for empty text, which falls back
            // to an empty structure.
            file.createNewFile()
        }
        return Gson().fromJson(file.readText(), ConflictStructure::class.java) ?: ConflictStructure()
    }

    fun getChapterGroupTitle(): String {
        // Sentinel texts tell a missing comic json apart from an unknown chapter title; a chapter
        // found in no group gets the fixed default group text.
        if (isMangaMissing()) return "null manga"
        if (getChapterTitle() == null) return "null chapter"
        comic?.chapters?.forEach { group ->
            group.data.forEach {
                if (it.chapter_id == chapterId) return group.title
            }
        }
        return "连载"
    }

    fun getChapterTitle(): String? =
        if (chapterTitles.containsKey(chapterId)) chapterTitles[chapterId] else null

    /**
     * A positive comicId set by the page or by openComic wins; otherwise the loaded comic's id, or
     * -2 when no comic is loaded.
     */
    fun currentComicId(): Int = if (comicId <= 0) comic?.id ?: -2 else comicId

    fun getHomeUrl(): String =
        activityRef.get()?.getString(if (forceOldHtml) R.string.home_page_old_url else R.string.home_page_url) ?: ""

    // The folder, under the directory a caller passes, that holds one folder per comic title
    val rootDirName = ""

    // Shown after the viewer's clock
    val statusText: String get() = getNetworkType()

    fun getNetworkType(): String {
        val manager = activityRef.get()?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
        return capabilities?.run {
            // The first matching transport wins, so a network with both Wi-Fi and cellular reports
            // "WIFI"; no active network gives null capabilities and the error text.
            when {
                hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
                hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "移动数据"
                hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE) -> "WIFI_AWARE"
                hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> "蓝牙"
                hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "以太网"
                hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN) -> "LOWPAN"
                else -> "无网络"
            }
        } ?: "错误"
    }

    fun isOffline(): Boolean {
        // Compares against the last two fallback labels of getNetworkType, so a network with none
        // of the listed transports also counts as offline.
        return getNetworkType() == "无网络" || getNetworkType() == "错误"
    }

    fun isMangaMissing(): Boolean {
        val json = chapterJson
        // Null covers both a failed fetch and a comic never fetched.
        return json == null || json == "漫画不存在!!!"
    }

    // The server answers with this escaped text when the client is too old
    fun isVersionOutdated(): Boolean =
        chapterJson == "\"\\u8bf7\\u5148\\u5347\\u7ea7\\u7248\\u672c!\""

    fun getPreferences(): SharedPreferences? =
        activityRef.get()?.let { PreferenceManager.getDefaultSharedPreferences(it) }

    /**
     * An explicitly set name wins over the loaded comic's title.
     */
    fun getComicName(): String? = bookName ?: comic?.title

    fun consumeResumeFlag(): Boolean {
        // Read-and-clear, so a resume request applies to one readChapterJson call only.
        val resume = resumeFlag
        resumeFlag = false
        return resume
    }
}
