package com.taldefen.roomscanner.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * Records one captured photo with its inches-per-pixel scale, anchor kind, anchor rectangle, frame
 * size and the index of the shot it chains from, and serialises it to JSON.
 */
data class PhotoShot(
    val index: Int,
    val ipp: Double,
    val anchorKind: String,
    val anchorRect: FloatArray = floatArrayOf(0f, 0f, 0f, 0f),
    val photoW: Int = 0, val photoH: Int = 0,
    val chainedFrom: Int = -1,
    // File of the captured frame; empty when none was stored.
    val photoFile: String = "",
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("index", index); put("ipp", ipp); put("anchorKind", anchorKind)
        // The rectangle is written as a JSON array of four doubles in element order.
        val ra = JSONArray(); for (v in anchorRect) ra.put(v.toDouble()); put("anchorRect", ra)
        put("photoW", photoW); put("photoH", photoH); put("chainedFrom", chainedFrom)
        put("photoFile", photoFile)
    }
    companion object {
        fun fromJson(o: JSONObject): PhotoShot {
            // Reads at most four rectangle entries; any missing ones stay 0, and extra entries are
            // ignored.
            val ra = o.optJSONArray("anchorRect"); val rect = FloatArray(4)
            if (ra != null) for (i in 0 until minOf(4, ra.length())) rect[i] = ra.optDouble(i, 0.0).toFloat()
            // Absent fields get defaults: chainedFrom -1, anchorKind "outlet", an empty photoFile
            // and zero for the numbers.
            return PhotoShot(
                index = o.optInt("index", 0), ipp = o.optDouble("ipp", 0.0),
                anchorKind = o.optString("anchorKind", "outlet"), anchorRect = rect,
                photoW = o.optInt("photoW", 0), photoH = o.optInt("photoH", 0),
                chainedFrom = o.optInt("chainedFrom", -1),
                photoFile = o.optString("photoFile", ""),
            )
        }
    }
}
