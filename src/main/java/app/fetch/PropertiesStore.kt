package app.fetch

import java.io.File
import java.util.Properties

// A properties file read and written key by key
class PropertiesStore(private val file: File) {
    private val props = Properties().apply {
        if (file.exists()) file.inputStream().use { load(it) }
    }

    fun read(key: String): String = props.getProperty(key) ?: "null"

    fun write(key: String, value: String) {
        props.setProperty(key, value)
        file.parentFile?.mkdirs()
        file.outputStream().use { props.store(it, null) }
    }
}
