/*
 * Wraps a chain match as a no-argument callback that hands only the match's rect, with the object,
 * to the fragment.
 */
package com.taldefen.roomscanner.photo

import com.taldefen.roomscanner.model.KnownObject

internal class ChainMatchAction(
    private val fragment: PhotoMeasureFragment,
    private val obj: KnownObject,
    private val match: ScaleChain.Match,
) : () -> Unit {
    override fun invoke() = fragment.applyChainMatch(obj, match.rect)
}
