/*
 * Path-encodes URLs on older Android, then wraps each in a FetchTask inside a FutureTask run by
 * TaskRunner. The FutureTask's get() yields the downloaded bytes or null. openConnection instead
 * gives callers a configured connection to drive themselves.
 */
package app.fetch

import android.os.Build
import app.util.collections.ObjectRef
import app.util.TaskRunner
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.FutureTask

internal object Fetcher {



    fun fetchAsync(url : String, referer: String? = "https://www.dmzj.com"): FutureTask<ByteArray?>? {
        val encodedURL = encodeUrl(url)
        var fetchTask : FutureTask<ByteArray?>? = null
        if (encodedURL != null){
            // Each fetch gets its own fresh holder, so results are never shared between tasks.
            fetchTask = FutureTask(FetchTask(encodedURL, ObjectRef<ByteArray?>().apply { this.value = null }, referer))
            TaskRunner.execute(fetchTask)
        }

        return fetchTask
    }

    /**
     * A null url yields null. The returned connection is not connected yet.
     */
    fun openConnection(url: String?, method: String) : HttpURLConnection?{
        val connection = url?.let {
            (URL(it).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 20000
                readTimeout = 20000
            }
        }

        return connection
    }


    // Up to API 23, each path segment is URL-encoded; newer versions get the url unchanged.
    fun encodeUrl(url : String?) : String? {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M){
            var encodedUrl  = url?.toString()
            url?.let {url->
                var str = StringBuilder(url.length)
                // Matches a run of word characters, whitespace, CJK ideographs, dots or hyphens
                // preceded by a slash. The optional-slash lookahead always succeeds.
                val regex = """(?<=/)[\w\s\d\u4E00-\u9FA5.-]+(?=/?)""".toRegex()

                var next = regex.find(url)
                var lastIndex = 0
                if (next != null) {
                    do {
                        val match = next!!
                        // Text between matches, such as ':' and the slashes themselves, is copied
                        // verbatim.
                        str.append(url, lastIndex, match.range.first)
                        lastIndex = match.range.last + 1
                        // Form encoding's '+' for a space is a literal plus in a path: "/b c/d" becomes "/b%20c/d".
                        str.append(URLEncoder.encode(match.value,"UTF-8").replace("+", "%20"))
                        next = match.next()
                    }while (lastIndex < url.length && next != null )
                    // Appends whatever follows the last match unchanged.
                    if (lastIndex < url.length)
                        str.append(url, lastIndex, url.length)
                    encodedUrl = str.toString()
                }

            }
            return encodedUrl
        }else {
            return url
        }
    }
}
