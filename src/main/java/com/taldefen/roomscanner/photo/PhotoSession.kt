package com.taldefen.roomscanner.photo

import android.graphics.PointF
import com.taldefen.roomscanner.model.KnownObject

/** Snapshot of the photo-measure state: plain values only, no Bitmap, no View. */
data class PhotoSession(
    val photoW: Int,
    val photoH: Int,
    val ipp: Double,
    val anchorKindKey: String,
    val anchorRect: FloatArray,
    val anchorState: Int,
    val anchorLabel: String,
    val roomTypeKey: String,
    val activeRoomId: String?,
    val activeRoomName: String?,
    val photoIndex: Int,
    val walkLocked: Boolean,
    val detectState: String,
    /** Label of the object that seeded a chained session, if any. */
    val chainedFromLabel: String?,
    /** Photo index of the seeding object. */
    val chainedFromPhoto: Int,
    val measurePoints: List<PointF>,
    val outlinePoints: List<PointF>,
    val calPoints: List<PointF> = emptyList(),
    /** The lasso rect, or null when none is set. */
    val lassoRect: FloatArray?,
    val pendingObjects: List<KnownObject>,
    val storedObjectCount: Int,
    val mode: Int,
)
