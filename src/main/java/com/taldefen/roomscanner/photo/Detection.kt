package com.taldefen.roomscanner.photo

import android.graphics.RectF
import com.taldefen.roomscanner.model.AnchorKind

/** A single in-frame detection. */
data class Detection(
    val kind: AnchorKind,
    val rect: RectF,
    val confidence: Float,
)
