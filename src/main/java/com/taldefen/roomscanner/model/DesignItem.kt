/*
 * Models an item on the plan and converts it to and from a JSONObject, writing rotationDeg under
 * the key "rot".
 */
package com.taldefen.roomscanner.model

import java.util.UUID

import org.json.JSONObject

/**
 * An item placed on the plan: x/y position, w/l footprint, a color and a
 * rotation in degrees.
 */
data class DesignItem(
    val id: String = UUID.randomUUID().toString(),
    var label: String,
    var x: Double,
    var y: Double,
    var w: Double,
    var l: Double,
    var color: Int,
    var rotationDeg: Float = 0f,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id); put("label", label); put("x", x); put("y", y)
        put("w", w); put("l", l); put("color", color); put("rot", rotationDeg)
    }
    companion object {
        /**
         * Missing keys take defaults: a fresh random id, label "Item", a 24 by 24 footprint and
         * rotation 0; x and y have no default, so optDouble yields NaN when they are absent.
         */
        fun fromJson(o: JSONObject) = DesignItem(
            id = o.optString("id", UUID.randomUUID().toString()),
            label = o.optString("label", "Item"),
            x = o.optDouble("x"), y = o.optDouble("y"),
            w = o.optDouble("w", 24.0), l = o.optDouble("l", 24.0),
            color = o.optInt("color", 0xFFFF0000.toInt()),
            rotationDeg = o.optDouble("rot", 0.0).toFloat(),
        )
    }
}
