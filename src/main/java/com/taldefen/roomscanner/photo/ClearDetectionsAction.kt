/*
 * Callback that resets detections by applying an empty list with flag false.
 */
package com.taldefen.roomscanner.photo

internal class ClearDetectionsAction(
    private val fragment: PhotoMeasureFragment,
) : () -> Unit {
    override fun invoke() = fragment.applyDetections(emptyList(), false)
}
