/*
 * Holds a labelled object with its real size in inches, an optional Base64 image patch, the index
 * of the photo it came from and its pixel box in that photo, and round-trips it through JSON under
 * matching keys.
 */
package com.taldefen.roomscanner.model

import java.util.UUID

import org.json.JSONObject

data class KnownObject(
    val id: String = UUID.randomUUID().toString(),
    val label: String,
    val wIn: Double, val hIn: Double,
    val patchB64: String = "", val photoIndex: Int = 0,
    val cxPx: Float = 0f, val cyPx: Float = 0f, val wPx: Float = 0f, val hPx: Float = 0f,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id); put("label", label); put("wIn", wIn); put("hIn", hIn)
        put("patchB64", patchB64); put("photoIndex", photoIndex)
        // The pixel floats are widened to Double before storing, and fromJson narrows them back to
        // Float.
        put("cxPx", cxPx.toDouble()); put("cyPx", cyPx.toDouble()); put("wPx", wPx.toDouble()); put("hPx", hPx.toDouble())
    }
    companion object {
        /**
         * Missing keys fall back to defaults, so a record without an id gets a fresh random UUID
         * on each load.
         */
        fun fromJson(o: JSONObject) = KnownObject(
            id = o.optString("id", UUID.randomUUID().toString()),
            label = o.optString("label", "Object"),
            wIn = o.optDouble("wIn", 0.0), hIn = o.optDouble("hIn", 0.0),
            patchB64 = o.optString("patchB64", ""), photoIndex = o.optInt("photoIndex", 0),
            cxPx = o.optDouble("cxPx", 0.0).toFloat(), cyPx = o.optDouble("cyPx", 0.0).toFloat(),
            wPx = o.optDouble("wPx", 0.0).toFloat(), hPx = o.optDouble("hPx", 0.0).toFloat(),
        )
    }
}
