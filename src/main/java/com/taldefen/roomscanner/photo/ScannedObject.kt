/*
 * Holds a scanned object's rectangle, its confidence and a circular flag.
 */
package com.taldefen.roomscanner.photo

import android.graphics.RectF

data class ScannedObject(val rect: RectF, val confidence: Float, val circular: Boolean)
