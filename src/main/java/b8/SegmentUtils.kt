/*
 * Finds which segment of a SegmentedByteString holds a byte offset, using binary search over its
 * directory.
 */
package b8

import a8.SegmentedByteString

internal fun IntArray.binarySearch(
    element: Int,
    startIndex: Int,
    endIndex: Int
): Int {
    var low = startIndex
    var high = endIndex - 1

    while (low <= high) {
        val mid = (low + high).ushr(1) // safe from overflows
        val midVal = this[mid]

        when {
            midVal < element -> low = mid + 1
            midVal > element -> high = mid - 1
            else -> return mid // key found
        }
    }
    val insertionPoint: Int = low
    return -insertionPoint - 1 // key not found
}

internal fun SegmentedByteString.segmentIndex(
    pos: Int
): Int {
    // Searching for pos + 1 maps each offset to the first entry larger than it. With a directory
    // starting [3, 7], pos 2 finds index 0. Pos 3 misses, gets -2, and inv() turns that into 1.
    val index = directory.binarySearch((pos + 1), 0, segments.size)
    return if (index < 0) index.inv() else index
}
