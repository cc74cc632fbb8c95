/*
 * Copies a collection's elements into an `Object` array, in the way `java.util.Collection.toArray`
 * does. The code does not trust the reported size: it fills the array by walking the iterator,
 * grows the array by about 1.5× when there are more elements than expected, and trims it when
 * there are fewer. The one-argument version fills the caller's array when it is large enough and
 * otherwise creates a new array of the same component type.
 */
package app.lambda

@JvmField
val EMPTY_ARRAY: Array<Any?> = arrayOfNulls<Any?>(0)

fun Collection<*>.toArray(): Array<Any?> {
    val size: Int = this.size
    if (size == 0) {
        return EMPTY_ARRAY
    } else {
        val iterator: Iterator<*> = this.iterator()
        // A nonzero size whose iterator is already empty means the collection has no elements, so
        // the shared empty array is returned.
        if (!iterator.hasNext()) {
            return EMPTY_ARRAY
        } else {
            var result: Array<Any?> = arrayOfNulls<Any?>(size)
            var index: Int = 0

            while (true) {
                val nextIndex: Int = index + 1
                result[index] = iterator.next()
                if (nextIndex >= result.size) {
                    if (!iterator.hasNext()) {
                        return result
                    }

                    // Büyütme oranı ~1.5; taşmada dizi sınırına sabitlenir.
                    var newSize: Int = (nextIndex * 3 + 1) ushr 1
                    if (newSize <= nextIndex) {
                        if (nextIndex >= Int.MAX_VALUE - 2) {
                            throw OutOfMemoryError()
                        }

                        newSize = Int.MAX_VALUE - 2
                    }

                    result = result.copyOf(newSize)
                } else if (!iterator.hasNext()) {
                    // The iterator ran out before the array was full, so the array is cut down to
                    // the nextIndex elements actually written.
                    result = result.copyOf(nextIndex)
                    break
                }

                index = nextIndex
            }

            return result
        }
    }
}

fun Collection<*>.toArray(tArr: Array<Any?>): Array<Any?> {
    val size: Int = this.size
    var index: Int = 0
    if (size == 0) {
        if (tArr.isNotEmpty()) {
            // When the array has room, a null goes right after the copied elements, as
            // `Collection.toArray(T[])` does; with no elements, that is slot 0.
            tArr[0] = null
        }

        return tArr
    } else {
        val iterator: Iterator<*> = this.iterator()
        if (!iterator.hasNext()) {
            if (tArr.isNotEmpty()) {
                tArr[0] = null
            }

            return tArr
        } else {
            var result: Array<Any?> = if (size <= tArr.size) {
                tArr
            } else {
                // Creates the new array by reflection so that it has the same runtime component
                // type as tArr.
                java.lang.reflect.Array.newInstance(tArr.javaClass.componentType, size) as Array<Any?>
            }

            while (true) {
                val nextIndex: Int = index + 1
                result[index] = iterator.next()
                if (nextIndex >= result.size) {
                    if (!iterator.hasNext()) {
                        return result
                    }

                    // Büyütme oranı ~1.5; taşmada dizi sınırına sabitlenir.
                    var newSize: Int = (nextIndex * 3 + 1) ushr 1
                    if (newSize <= nextIndex) {
                        if (nextIndex >= Int.MAX_VALUE - 2) {
                            throw OutOfMemoryError()
                        }

                        newSize = Int.MAX_VALUE - 2
                    }

                    result = result.copyOf(newSize)
                } else if (!iterator.hasNext()) {
                    if (result === tArr) {
                        // When tArr was reused and is not full, a null is placed right after the
                        // last element; the later slots are left as they were.
                        tArr[nextIndex] = null
                        return tArr
                    }

                    // When a grown array has more room than it needs, it is cut down to the
                    // element count.
                    return result.copyOf(nextIndex)
                }

                index = nextIndex
            }
        }
    }
}
