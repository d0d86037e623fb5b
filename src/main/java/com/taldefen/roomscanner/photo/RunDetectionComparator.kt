/*
 * Sorts elements into ascending photoIndex order, treating each element as a KnownObject.
 */
package com.taldefen.roomscanner.photo

import com.taldefen.roomscanner.model.KnownObject

internal class RunDetectionComparator<T> : Comparator<T> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: T, b: T): Int =
        compareValues(
            (a as KnownObject).photoIndex,
            (b as KnownObject).photoIndex,
        )
}
