/*
 * A Callable that sends body as a form POST and returns the response bytes. It falls back to the
 * result field when no connection opens or anything throws.
 */
package app.fetch

import java.util.concurrent.Callable

// POSTs the body as a form and returns the answer, or null on any failure
class HttpPostTask(val url: String?, val referer: String?, val body: ByteArray?, val result: ByteArray?) : Callable<ByteArray?> {
    override fun call(): ByteArray? {
        return try {
            Fetcher.openConnection(url, "POST")?.run {
                doOutput = true
                if (referer != null) setRequestProperty("referer", referer)
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                // A null body is sent as zero bytes.
                outputStream.use { it.write(body ?: ByteArray(0)) }
                inputStream.use { it.readBytes() }.also { disconnect() }
            } ?: result
        } catch (e: Exception) {
            e.printStackTrace()
            result
        }
    }
}
