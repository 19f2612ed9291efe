package app.fetch

import java.io.File
import java.util.Properties

// A properties file read and written key by key
class PropertiesStore(private val file: File) {
    private val props = Properties().apply {
        if (file.exists()) file.inputStream().use { load(it) }
    }

    fun read(key: String): String = props.getProperty(key) ?: "null"

    // Sets each key to the value after it, then stores the file once
    fun write(vararg keyValues: String) {
        for (i in keyValues.indices step 2) props.setProperty(keyValues[i], keyValues[i + 1])
        file.parentFile?.mkdirs()
        file.outputStream().use { props.store(it, null) }
    }
}
