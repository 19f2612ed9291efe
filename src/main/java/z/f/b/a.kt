@file:JvmName("a")

package z.f.b

/**
 * One shared empty array is returned for every empty collection.
 */
@JvmField
val a = arrayOfNulls<Any?>(0)

fun Collection<*>.a(): Array<Any?> {
    val size = size
    var os = a
    if (size != 0) {
        val it = iterator()
        if (it.hasNext()) {
            os = arrayOfNulls(size)
            var i = 0
            while (true) {
                os[i++] = it.next()

                // If the iterator yields fewer elements than size, the result is trimmed; if it
                // yields more, the array grows.
                if (i >= os.size) {
                    if (!it.hasNext()) return os
                    // grow by about half, capped just below Int.MAX_VALUE
                    val newSize = ((i * 3) + 1) ushr 1
                    os = when {
                        newSize > i -> os.copyOf(newSize)
                        // The array cannot grow further, so fail instead of truncating.
                        i >= Int.MAX_VALUE - 2 -> throw OutOfMemoryError()
                        else -> os.copyOf(Int.MAX_VALUE - 2)
                    }
                } else if (!it.hasNext()) return os.copyOf(i)
            }
        }
    }
    return os
}

fun Collection<*>.b(array: Array<Any?>): Array<Any?> {
    var i = 0
    val size = size
    var result = array
    if (size == 0) {
        if (array.isNotEmpty()) array[0] = null
    } else {
        val it = iterator()
        if (it.hasNext()) {
            // The caller's array is reused when it is large enough; otherwise a new array of the
            // same component type is made.
            result = if (size <= result.size) result else java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
            while (true) {
                result[i++] = it.next()
                if (i >= result.size) {
                    if (!it.hasNext()) return result
                    // grow by about half, capped just below Int.MAX_VALUE
                    val newSize = ((i * 3) + 1) ushr 1
                    result = when {
                        newSize > i -> result.copyOf(newSize)
                        i >= Int.MAX_VALUE -2 -> throw OutOfMemoryError()
                        else -> result.copyOf(Int.MAX_VALUE -2)
                    }
                } else if (!it.hasNext()){
                    // when filling the caller's array, null marks the end of the elements
                    return if (result !== array) result.copyOf(i) else { array[i] = null; array }
                }
            }
        } else if (array.isNotEmpty()) {
            // The iterator was empty despite a nonzero size, so the caller's array is marked as
            // holding no elements.
            array[0] = null
        }
    }
    return result
}
