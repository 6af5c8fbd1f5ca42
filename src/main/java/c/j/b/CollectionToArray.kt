/*
 * Copies a collection's elements into an object array the way Collection.toArray does, trusting
 * the iterator over the reported size. The first function returns a new array, and the second
 * fills the caller's array when it is big enough. Both start from the reported size, grow the
 * array when the iterator yields more elements, and trim it when the iterator yields fewer.
 */
@file:JvmName("CollectionToArray")

package c.j.b

import java.util.Arrays

/**
 * Shared zero-length result, returned when the collection reports size 0 or its iterator is empty
 * from the start.
 */
private val EMPTY = arrayOfNulls<Any>(0)

fun toArray(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    if (size != 0) {
        val iterator = collection.iterator()
        if (iterator.hasNext()) {
            var result = arrayOfNulls<Any?>(size)
            var i = 0
            while (true) {
                val next = i + 1
                result[i] = iterator.next()
                if (next >= result.size) {
                    if (!iterator.hasNext()) {
                        return result
                    }
                    // grow by half, capped just below Int.MAX_VALUE
                    var newSize = next * 3 + 1 ushr 1
                    // With next = 4 the new size is (12 + 1) ushr 1 = 6. For very large next the
                    // product overflows, so any result not above next falls back to the cap, and
                    // an array already at the cap cannot grow.
                    if (newSize <= next) {
                        if (next >= 2147483645) {
                            throw OutOfMemoryError()
                        }
                        newSize = 2147483645
                    }
                    result = Arrays.copyOf(result, newSize)
                } else if (!iterator.hasNext()) {
                    // The iterator ran out early, so the array is trimmed to the next elements
                    // actually written.
                    return Arrays.copyOf(result, next)
                }
                i = next
            }
        }
    }
    return EMPTY
}

@Suppress("UNCHECKED_CAST")
fun toArray(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
    val size = collection.size
    var i = 0
    if (size == 0) {
        if (array.isNotEmpty()) {
            array[0] = null
        }
    } else {
        val iterator = collection.iterator()
        if (iterator.hasNext()) {
            var result: Array<Any?> = if (size <= array.size) {
                array
            } else {
                // Reflection keeps the runtime component type of the caller's array, so the
                // returned array has the same element type.
                java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
            }
            while (true) {
                val next = i + 1
                result[i] = iterator.next()
                if (next >= result.size) {
                    if (!iterator.hasNext()) {
                        return result
                    }
                    // grow by half, capped just below Int.MAX_VALUE
                    var newSize = next * 3 + 1 ushr 1
                    if (newSize <= next) {
                        if (next >= 2147483645) {
                            throw OutOfMemoryError()
                        }
                        newSize = 2147483645
                    }
                    result = Arrays.copyOf(result, newSize)
                } else if (!iterator.hasNext()) {
                    // the caller's array was large enough: mark the end with null
                    if (result === array) {
                        // Only reached when next is below the array's length; an exactly full
                        // caller array is returned earlier with no null marker.
                        array[next] = null
                        return array
                    }
                    return Arrays.copyOf(result, next)
                }
                i = next
            }
        }
        // Reached when the size was nonzero but the iterator yielded nothing, which is handled
        // like the empty case.
        if (array.isNotEmpty()) {
            array[0] = null
        }
    }
    return array
}
