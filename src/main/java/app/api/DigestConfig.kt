package app.api

// Data of the pass-code check in DialogButtonListener mode 1
object DigestConfig {
    val sizes = intArrayOf(8, 8, 8)
    val bounds = byteArrayOf(-1, 7, 15, 23)
    val pool = byteArrayOf(3, 9, 1, 7, 4, 0, 6, 2, 8, 5, 1, 9, 3, 6, 0, 7, 2, 4, 9, 8, 1, 5, 3, 6)
    val algorithmBytes = byteArrayOf(83, 72, 65, 45, 50, 53, 54)
    var algorithm: String? = null
    var timestamp = 0L
}
