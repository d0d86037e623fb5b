/*
 * Saves and restores a single photo session snapshot as a JSON file plus a JPEG in the photos
 * folder of the app's internal storage. save can copy a source photo into the fixed photo path,
 * then writes the serialized session. load returns a session only when both files exist. clear
 * deletes both files. toJson and fromJson map each PhotoSession field to a JSON key, with helpers
 * for point lists and float rectangles. save and load log failures and report them as false or
 * null instead of throwing.
 */
package com.taldefen.roomscanner.photo

import android.content.Context
import android.graphics.PointF
import android.util.Log
import com.taldefen.roomscanner.model.KnownObject
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Snapshot for restoring the session.
 *
 * Stored in filesDir/photos/session.json + session.jpg (app-private internal storage).
 */
object PhotoSessionStore {

    private const val TAG = "PhotoSession"

    /**
     * Both path helpers create the photos directory on every call, so callers can write to the
     * returned file directly; the mkdirs result is ignored.
     */
    fun photoFile(ctx: Context): File =
        File(ctx.filesDir, "photos/session.jpg").also { it.parentFile?.mkdirs() }

    private fun jsonFile(ctx: Context): File =
        File(ctx.filesDir, "photos/session.json").also { it.parentFile?.mkdirs() }

    /** Saves; photoSrc, when given and not the destination itself, is copied there. */
    fun save(ctx: Context, s: PhotoSession, photoSrc: File? = null): Boolean {
        // The photo is copied before the JSON is written, so a failed copy leaves the previous
        // JSON untouched and returns false; any Throwable is caught here.
        return try {
            if (photoSrc != null) {
                val dest = photoFile(ctx)
                // Skipping the copy when the paths match avoids copying the file onto itself,
                // which happens when the caller already wrote straight to photoFile.
                if (photoSrc.absolutePath != dest.absolutePath) {
                    photoSrc.copyTo(dest, overwrite = true)
                }
            }
            jsonFile(ctx).writeText(toJson(s).toString())
            true
        } catch (t: Throwable) {
            Log.w(TAG, "session save failed: ${t.message}")
            false
        }
    }

    /** Returns the PhotoSession if the snapshot (JSON and photo) exists. */
    fun load(ctx: Context): PhotoSession? {
        return try {
            val jf = jsonFile(ctx)
            val pf = photoFile(ctx)
            // A JSON file without its photo, or the reverse, counts as no snapshot; this early
            // return inside try yields null.
            if (!jf.exists() || !pf.exists()) return null
            fromJson(JSONObject(jf.readText()))
        } catch (t: Throwable) {
            Log.w(TAG, "session load failed: ${t.message}")
            null
        }
    }

    /** Deletes the snapshot. */
    fun clear(ctx: Context) {
        // Each delete has its own try, so a failure on the JSON file does not stop the photo from
        // being deleted.
        try { jsonFile(ctx).delete() } catch (e: Exception) {}
        try { photoFile(ctx).delete() } catch (e: Exception) {}
    }

    // ── Serialization helpers ───────────────────────────────────────────────
    private fun pointsToJson(points: List<PointF>): JSONArray {
        val a = JSONArray()
        // Each point becomes an object such as {"x":12.5,"y":40.0}, with the floats widened to
        // doubles.
        points.forEach { a.put(JSONObject().put("x", it.x.toDouble()).put("y", it.y.toDouble())) }
        return a
    }
    private fun pointsFromJson(a: JSONArray?): List<PointF> {
        val out = mutableListOf<PointF>()
        if (a == null) return out
        for (i in 0 until a.length()) {
            // An entry that is not an object is skipped. Missing x or y values default to 0, so
            // one bad point does not drop the rest.
            try {
                val o = a.getJSONObject(i)
                out.add(PointF(o.optDouble("x", 0.0).toFloat(), o.optDouble("y", 0.0).toFloat()))
            } catch (e: Exception) {}
        }
        return out
    }
    private fun rectToJson(r: FloatArray): JSONArray = JSONArray().also { l -> r.forEach { l.put(it.toDouble()) } }
    private fun rectFromJson(a: JSONArray?): FloatArray {
        val r = FloatArray(4)
        // At most four values are read. A shorter array leaves trailing zeros, so [1,2] becomes
        // [1,2,0,0], and extra values are ignored.
        if (a != null) for (i in 0 until minOf(4, a.length())) r[i] = a.optDouble(i, 0.0).toFloat()
        return r
    }

    private fun toJson(s: PhotoSession): JSONObject {
        val o = JSONObject()
        o.put("photoW", s.photoW)
        o.put("photoH", s.photoH)
        o.put("ipp", s.ipp)
        o.put("anchorKindKey", s.anchorKindKey)
        o.put("anchorRect", rectToJson(s.anchorRect))
        o.put("anchorState", s.anchorState)
        o.put("anchorLabel", s.anchorLabel)
        o.put("roomTypeKey", s.roomTypeKey)
        // Null is stored as an empty string, and fromJson turns an empty string back into null, so
        // a genuinely empty id or name also comes back as null.
        o.put("activeRoomId", s.activeRoomId ?: "")
        o.put("activeRoomName", s.activeRoomName ?: "")
        o.put("photoIndex", s.photoIndex)
        o.put("walkLocked", s.walkLocked)
        o.put("detectState", s.detectState)
        o.put("chainedFromLabel", s.chainedFromLabel ?: "")
        o.put("chainedFromPhoto", s.chainedFromPhoto)
        o.put("measurePoints", pointsToJson(s.measurePoints))
        o.put("outlinePoints", pointsToJson(s.outlinePoints))
        o.put("calPoints", pointsToJson(s.calPoints))
        // The key is left out when lassoRect is null. fromJson decides between null and a
        // rectangle by whether the key is present.
        s.lassoRect?.let { o.put("lassoRect", rectToJson(it)) }
        val objs = JSONArray()
        s.pendingObjects.forEach { objs.put(it.toJson()) }
        o.put("pendingObjects", objs)
        o.put("storedObjectCount", s.storedObjectCount)
        o.put("mode", s.mode)
        return o
    }

    private fun fromJson(o: JSONObject): PhotoSession {
        val objs = mutableListOf<KnownObject>()
        val oa = o.optJSONArray("pendingObjects")
        if (oa != null) {
            for (i in 0 until oa.length()) {
                // A pending object that fails to parse is dropped on its own, so one bad entry
                // does not lose the whole session.
                try { objs.add(KnownObject.fromJson(oa.getJSONObject(i))) } catch (e: Exception) {}
            }
        }
        // Every field is read with a literal default, so a snapshot that is missing keys still
        // loads. If lassoRect is present but is not an array, it becomes four zeros instead of
        // null.
        return PhotoSession(
            photoW = o.optInt("photoW", 0),
            photoH = o.optInt("photoH", 0),
            ipp = o.optDouble("ipp", 0.0),
            anchorKindKey = o.optString("anchorKindKey", "outlet"),
            anchorRect = rectFromJson(o.optJSONArray("anchorRect")),
            anchorState = o.optInt("anchorState", 3),
            anchorLabel = o.optString("anchorLabel", "OUTLET"),
            roomTypeKey = o.optString("roomTypeKey", "room"),
            activeRoomId = o.optString("activeRoomId", "").ifEmpty { null },
            activeRoomName = o.optString("activeRoomName", "").ifEmpty { null },
            photoIndex = o.optInt("photoIndex", 0),
            walkLocked = o.optBoolean("walkLocked", false),
            detectState = o.optString("detectState", "IDLE"),
            chainedFromLabel = o.optString("chainedFromLabel", "").ifEmpty { null },
            chainedFromPhoto = o.optInt("chainedFromPhoto", -1),
            measurePoints = pointsFromJson(o.optJSONArray("measurePoints")),
            outlinePoints = pointsFromJson(o.optJSONArray("outlinePoints")),
            calPoints = pointsFromJson(o.optJSONArray("calPoints")),
            lassoRect = if (o.has("lassoRect")) rectFromJson(o.optJSONArray("lassoRect")) else null,
            pendingObjects = objs,
            storedObjectCount = o.optInt("storedObjectCount", 0),
            mode = o.optInt("mode", 0),
        )
    }
}
