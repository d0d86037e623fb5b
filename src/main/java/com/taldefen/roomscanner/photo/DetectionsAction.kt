/*
 * Defers applying detections to the fragment, passing true exactly when the known-object list is
 * non-empty, so an empty list gives false.
 */
package com.taldefen.roomscanner.photo

import com.taldefen.roomscanner.model.KnownObject

internal class DetectionsAction(
    private val fragment: PhotoMeasureFragment,
    private val detections: List<Detection>,
    private val known: List<KnownObject>,
) : () -> Unit {
    override fun invoke() = fragment.applyDetections(detections, known.isNotEmpty())
}
