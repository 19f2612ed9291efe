package app.fetch

// Fetches the url on its own thread and hands the bytes on; a failed fetch calls back nothing
class FetchThread(private val url: String, private val doWhenFinish: (ByteArray) -> Unit) : Thread() {
    override fun run() {
        val bytes = try {
            Fetcher.fetchAsync(url)?.get()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        bytes?.also { doWhenFinish(it) }
    }
}
