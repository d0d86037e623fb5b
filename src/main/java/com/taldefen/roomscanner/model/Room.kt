/*
 * Holds one room's scan: a polygon of corner points in inches, plus labeled measurements, design
 * items, known objects and photo shots, all kept in mutable lists. Perimeter and area are computed
 * from the corners on each call, and nothing is cached. toJson and fromJson convert to and from
 * org.json objects, writing the same keys that fromJson reads back.
 */
package com.taldefen.roomscanner.model

import java.util.UUID
import kotlin.math.abs

import org.json.JSONArray
import org.json.JSONObject

data class Room(
    val id: String = UUID.randomUUID().toString(),
    var name: String,
    var source: String,
    var createdAt: Long = System.currentTimeMillis(),
    var corners: MutableList<Pt> = mutableListOf(),  // inches
    var measurements: MutableList<Measurement> = mutableListOf(),
    var items: MutableList<DesignItem> = mutableListOf(),
    var roomType: String = RoomType.ROOM.key,
    var knownObjects: MutableList<KnownObject> = mutableListOf(),
    var shots: MutableList<PhotoShot> = mutableListOf()
) {
    /**
     * Sums dist over each consecutive pair of corners, wrapping from the last back to the first.
     * With exactly two corners, the single segment is visited twice, so the sum is halved:
     * (0,0),(10,0) gives 20, then 10.
     */
    fun perimeterIn(): Double {
        if (corners.size < 2) return 0.0
        var sum = 0.0
        for (i in corners.indices) sum += dist(corners[i], corners[(i + 1) % corners.size])
        return if (corners.size == 2) sum / 2.0 else sum
    }

    /**
     * Shoelace formula over the closed polygon, where abs makes clockwise and counter-clockwise
     * orders both positive. For the square (0,0),(10,0),(10,10),(0,10), the terms are
     * 0+100+100+0=200, giving 100 sq in.
     */
    fun areaSqIn(): Double {
        if (corners.size < 3) return 0.0
        var a = 0.0
        for (i in corners.indices) {
            val p1 = corners[i]
            val p2 = corners[(i + 1) % corners.size]
            a += p1.x * p2.y - p2.x * p1.y
        }
        return abs(a) / 2.0
    }

    /**
     * A square foot is 12×12 = 144 square inches.
     */
    fun areaSqFt(): Double = areaSqIn() / 144.0

    /** Grid unit spacing in inches. */
    fun gridUnitIn(): Double = 3.0 * 1.5

    /**
     * Corners and measurements are written inline as small objects, while items, known objects and
     * shots use their own toJson.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id); put("name", name); put("source", source)
        put("createdAt", createdAt); put("roomType", roomType)
        put("corners", JSONArray().apply { corners.forEach { put(JSONObject().put("x", it.x).put("y", it.y)) } })
        put("measurements", JSONArray().apply { measurements.forEach { put(JSONObject().put("label", it.label).put("inches", it.inches)) } })
        put("items", JSONArray().apply { items.forEach { put(it.toJson()) } })
        put("knownObjects", JSONArray().apply { knownObjects.forEach { put(it.toJson()) } })
        put("shots", JSONArray().apply { shots.forEach { put(it.toJson()) } })
    }

    companion object {
        /**
         * A missing id gets a fresh random UUID, so each parse of such data yields a different id.
         * Missing createdAt takes the current time.
         */
        fun fromJson(o: JSONObject): Room {
            val r = Room(
                id = o.optString("id", UUID.randomUUID().toString()),
                name = o.optString("name", "Room"),
                source = o.optString("source", "ar"),
                createdAt = o.optLong("createdAt", System.currentTimeMillis()),
                roomType = o.optString("roomType", RoomType.ROOM.key)
            )
            o.optJSONArray("corners")?.let { a ->
                for (i in 0 until a.length()) {
                    val p = a.getJSONObject(i)
                    // org.json optDouble without a fallback gives NaN for an absent or non-numeric
                    // coordinate.
                    r.corners.add(Pt(p.optDouble("x"), p.optDouble("y")))
                }
            }
            o.optJSONArray("measurements")?.let { a ->
                for (i in 0 until a.length()) {
                    val m = a.getJSONObject(i)
                    r.measurements.add(Measurement(m.optString("label", ""), m.optDouble("inches")))
                }
            }
            o.optJSONArray("items")?.let { a ->
                for (i in 0 until a.length()) r.items.add(DesignItem.fromJson(a.getJSONObject(i)))
            }
            o.optJSONArray("knownObjects")?.let { a ->
                for (i in 0 until a.length()) try { r.knownObjects.add(KnownObject.fromJson(a.getJSONObject(i))) } catch (_: Exception) {}
            }
            o.optJSONArray("shots")?.let { a ->
                for (i in 0 until a.length()) try { r.shots.add(PhotoShot.fromJson(a.getJSONObject(i))) } catch (_: Exception) {}
            }
            return r
        }
    }
}
