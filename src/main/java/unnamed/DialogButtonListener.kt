/*
 * Routes a dialog button click to one of several actions chosen by mode. Mode 0 reads an integer
 * ID from an EditText and opens the viewer, showing a toast on failure. Mode 1 runs the typed text
 * through three digest rounds and, only if all pass, records the time and runs a callback. Modes 2
 * to 4 run an optional callback, and any other mode throws.
 */
package unnamed

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.Toast
import app.api.DigestConfig
import app.api.ViewerLauncher
import app.ui.ActivityHolder
import top.quadenia.dmzjweb.R
import java.nio.charset.Charset
import java.security.MessageDigest

// One listener for several dialogs; mode selects which action the button runs.
class DialogButtonListener(
    @JvmField val mode: Int,
    @JvmField val firstArg: Any?,
    @JvmField val secondArg: Any?
) : DialogInterface.OnClickListener {
    /**
     * Both parameters are ignored, so the action depends only on the constructor fields.
     */
    override fun onClick(di: DialogInterface?, i: Int) {
        when (mode) {
            0 -> try {
                ViewerLauncher.open(
                    (firstArg as ActivityHolder).activity, (secondArg as View).findViewById<EditText>(
                        R.id.diet
                    ).text.toString().toInt(), "null"
                )
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText((firstArg as ActivityHolder).activity, "ID错误!", Toast.LENGTH_SHORT).show()
            }
            1 -> run {
                val content = (firstArg as View).findViewById<EditText>(R.id.diet).text.toString()
                var passed = false
                // Empty input skips every round and leaves passed false, so the callback is not
                // run.
                if (content.toByteArray(Charsets.UTF_8).isNotEmpty()) {
                    passed = true
                    for (i in 0..2) {
                        // b is the UTF-8 length modulo 119: 5 bytes gives 5 and 120 bytes gives 1,
                        // and only the first b bytes are copied.
                        val b: Byte = (content.toByteArray(Charsets.UTF_8).size % 119).toByte()
                        // The buffer holds the b copied bytes followed by the pool entries from
                        // bounds[i]+1 through bounds[i+1], each shifted by the character '0'.
                        val bb = ByteArray(DigestConfig.sizes[i] + b.toInt())
                        var j: Byte =
                            (DigestConfig.bounds[i] + 1).toByte()
                        val len: Byte = DigestConfig.bounds[i + 1]
                        content.toByteArray(Charsets.UTF_8).copyInto(
                            bb, 0, 0, b.toInt()
                        )
                        var k: Byte = b
                        while (j <= len) {
                            bb[k.toInt()] = (DigestConfig.pool[j.toInt()] + '0'.toByte()).toByte()
                            j++
                            k++
                        }
                        val o: ByteArray? = try {
                            // The algorithm name is decoded once with the platform charset and
                            // cached in DigestConfig for later rounds and clicks.
                            if (DigestConfig.algorithm == null) DigestConfig.algorithm = String(DigestConfig.algorithmBytes, Charset.defaultCharset())
                            MessageDigest.getInstance(DigestConfig.algorithm!!).digest(bb)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                        if (o == null) {
                            passed = false
                            break
                        }
                        // round i needs exactly i + 1 leading zero bytes in the digest
                        var leadingZeros = true
                        for (j0 in 0..i) if (o[j0].toInt() != 0) {
                            leadingZeros = false
                            break
                        }
                        // Example: round 1 needs o[0] and o[1] to be zero and o[2] to be nonzero.
                        if (!leadingZeros || o[i + 1].toInt() == 0) {
                            passed = false
                            break
                        }
                    }
                }
                if (passed) {
                    DigestConfig.timestamp = System.currentTimeMillis()
                    (secondArg as () -> Unit)()
                }
            }
            // A null callback makes this a no-op.
            2 -> (secondArg as (() -> Unit)?)?.invoke()
            3 -> (secondArg as (() -> Unit)?)?.invoke()
            4 -> (secondArg as (() -> Unit)?)?.invoke()
            else -> throw NullPointerException()
        }
    }
}
