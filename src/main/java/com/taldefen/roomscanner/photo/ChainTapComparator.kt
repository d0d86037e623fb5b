/*
 * Orders values by ascending photoIndex after casting each one to KnownObject.
 */
package com.taldefen.roomscanner.photo

import com.taldefen.roomscanner.model.KnownObject

internal class ChainTapComparator<T> : Comparator<T> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: T, b: T): Int =
        compareValues(
            (a as KnownObject).photoIndex,
            (b as KnownObject).photoIndex,
        )
}
