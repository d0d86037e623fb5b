/*
 * Orders known objects by ascending photoIndex.
 */
package com.taldefen.roomscanner.photo

import com.taldefen.roomscanner.model.KnownObject

/**
 * Used with sortedWith, which is stable, so objects from the same photo keep the order in which
 * they were stored.
 */
internal class PhotoIndexComparator : Comparator<KnownObject> {
    override fun compare(a: KnownObject, b: KnownObject): Int =
        compareValues(
            a.photoIndex,
            b.photoIndex,
        )
}
