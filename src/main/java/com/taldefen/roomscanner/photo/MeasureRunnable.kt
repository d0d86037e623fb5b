/*
 * Bundles a region, scale, bitmap and size so the fragment's measuring task can be posted as a
 * Runnable and run later.
 */
package com.taldefen.roomscanner.photo

import android.graphics.Bitmap
import android.graphics.RectF

internal class MeasureRunnable(
    private val fragment: PhotoMeasureFragment,
    private val rect: RectF,
    private val scale: Double,
    private val bitmap: Bitmap,
    private val width: Int,
    private val height: Int,
) : Runnable {
    override fun run() =
        fragment.runMeasureTask(rect, scale, bitmap, width, height)
}
