/*
 * Downloads a URL's whole body with a GET request, stores it in the shared holder and returns it.
 * Any exception is printed and swallowed, so the result is then whatever the holder held before.
 */
package app.fetch

import app.util.collections.ObjectRef
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Callable

class FetchTask(val url : String?, val result : ObjectRef<ByteArray?> , val referer : String?) : Callable<ByteArray?> {
    override fun call(): ByteArray? {
        var connection: HttpURLConnection? = null
        try {
            connection = url?.let {
                (URL(it).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 20000
                    readTimeout = 20000
                }
            }
            if (referer != null && connection != null)
                connection.setRequestProperty("referer",referer)

            val inputStream : InputStream? = connection?.inputStream
            // `use` closes the stream after reading. A null url leaves the value null.
            result.value = inputStream?.use { it.readBytes() }

        } catch (e : Exception) {
            e.printStackTrace()
        } finally {
            connection?.disconnect()
        }
        return result.value

    }

}
