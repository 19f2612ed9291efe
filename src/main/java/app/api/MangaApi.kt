/*
 * Builds the remote endpoint URLs and local zip paths for comics and chapters, and sends the
 * requests. The blocking calls wrap a task in a FutureTask, start it on a new Thread and wait on
 * get(). If get() throws, they print the trace and return null. fetchAsync instead hands a
 * callback to FetchThread and returns at once. Default ids, the comic name, the chapter title and
 * the root directory name are read from MainActivity.getWebState() at call time, so that state
 * must be filled before the no-argument forms are used.
 */
package app.api

import app.fetch.FetchThread
import app.fetch.HttpPostTask
import app.fetch.FetchTask
import app.util.collections.ObjectRef
import com.bumptech.glide.load.model.LazyHeaders
import top.quadenia.dmzj.activity.MainActivity
import java.io.File
import java.util.concurrent.FutureTask

object MangaApi {
    /**
     * Built once, when the object is first used, from the bridge's home URL then.
     */
    val refererHeaders: LazyHeaders = LazyHeaders.Builder().addHeader("referer", MainActivity.getWebState().getHomeUrl()).build()

    /**
     * The caller's thread blocks until the task ends, and the returned bytes are decoded as UTF-8.
     */
    fun fetchChapterJson(comicId: Int = MainActivity.getWebState().currentComicId(), chapterId: Int = MainActivity.getWebState().chapterId):String? {
        val data = FetchTask(
            apiUrl("chapter/$comicId/$chapterId.json", ""),
            ObjectRef(), "https://www.dmzj.com").run { FutureTask(this).apply { Thread(this).start() }.run {

            // Any exception from get(), whether the task failed or the wait was interrupted, ends
            // as a null result.
            try{ get() }
            catch(e: Exception){
                e.printStackTrace()
                null
            }
        } }
        return if(data != null) String(data) else null
    }

    fun cancelSubscribe(uid: Int, id: Int): ByteArray? {
        // This goes in as the query part of apiUrl, so uid 5 and id 7 give
        // "subscribe/cancel?uid=5&obj_ids=7&type=mh".
        val postData = "uid=${uid}&obj_ids=${id}&type=mh"
        return FetchTask(apiUrl("subscribe/cancel", postData), ObjectRef(), "https://www.dmzj.com").run {
            FutureTask(this).apply { Thread(this).start() }.run { try{ get() } catch(e: Exception){ e.printStackTrace(); null } } }
    }
    fun fetchComicDetail(id: Int, uid: Int, doWhenFinish: (ByteArray)->Unit) = fetchAsync("http://v4api.idmzj.com/comic/detail/$id?channel=Android&uid=$uid") { doWhenFinish(it) }
    fun getComicJson(id: Int): String = apiUrl("comic/comic_$id.json", "")
    fun getHiddenComicDir(parentFile: File?) = File(parentFile, MainActivity.getWebState().rootDirName + "/隐藏漫画")
    fun getChapterZipFile(dir: File?, caption: CharSequence, chapterName: CharSequence) = File(dir, "${MainActivity.getWebState().rootDirName}/$caption/$chapterName.zip")
    fun getComicZipFile(dir: File?) = File(dir, "${MainActivity.getWebState().rootDirName}/${MainActivity.getWebState().getComicName()}/${MainActivity.getWebState().getChapterTitle()}.zip")
    fun getZipPath(caption: CharSequence, chapterName: CharSequence) = "$caption/$chapterName.zip"
    /**
     * The letter segment falls back to "#" when the comic or its first_letter is null.
     */
    fun getImageZipUrl() = "https://imgzip.idmzj.com/${MainActivity.getWebState().comic?.first_letter ?: "#"}/${MainActivity.getWebState().currentComicId()}/${MainActivity.getWebState().chapterId}.zip"
    fun fetchChapterPages(chapterId: Int, comicId: Int, doWhenFinish: (ByteArray)->Unit) = fetchAsync("http://v4api.idmzj.com/comic/chapter/$chapterId/${comicId}") { doWhenFinish(it) }
    /**
     * The same form string is passed to HttpPostTask as bytes rather than built into the URL, and
     * it is waited on the same blocking way.
     */
    fun addSubscription(uid: Int, id: Int):ByteArray? = HttpPostTask("http://v3api.idmzj.com/subscribe/add", "https://www.dmzj.com", "uid=${uid}&obj_ids=${id}&type=mh".toByteArray(), null).run {
        FutureTask(this).apply { Thread(this).start() }.run { try{ get() } catch(e: Exception){ e.printStackTrace(); null } } }
    fun fetchAsync(url: String, doWhenFinish: (ByteArray)->Unit) { FetchThread(url) { doWhenFinish(it) }.start() }
    /**
     * The "?" is always appended, so an empty data gives a URL ending in "?", as getComicJson
     * does.
     */
    fun apiUrl(api: String, data: String) = "https://v3api.idmzj.com/$api?$data"
    fun interfaceApiUrl(type: String, append: String) = "https://interface.idmzj.com/api/$type?$append"

}
