/*
 * Fixed set of room tags, each with a stored key and a display label.
 */
package com.taldefen.roomscanner.model

/** Kinds of rooms / areas a scan can be tagged as. */
enum class RoomType(val key: String, val label: String) {
    BATHROOM("bathroom", "Bathroom"),
    ROOM("room", "Room"),
    KITCHEN("kitchen", "Kitchen"),
    OUTSIDE("outside", "Outside");

    companion object {
        /**
         * Null or unrecognized keys fall back to ROOM.
         */
        fun fromKey(k: String?): RoomType = values().firstOrNull { it.key == k } ?: ROOM
    }
}
