/*
 * Persists each room as a pretty-printed JSON file named by its id, under a "rooms" folder in the
 * app's private files directory. save overwrites any file with the same id. Readers ignore files
 * that fail to parse.
 */
package com.taldefen.roomscanner.model

import android.content.Context

import java.io.File

import org.json.JSONObject

object RoomStore {
    /**
     * Creates the folder on first use, so every call can assume it exists.
     */
    private fun dir(ctx: Context): File = File(ctx.filesDir, "rooms").apply { if (!exists()) mkdirs() }

    fun save(ctx: Context, room: Room) {
        File(dir(ctx), "${room.id}.json").writeText(room.toJson().toString(2))
    }

    fun loadAll(ctx: Context): List<Room> {
        val out = mutableListOf<Room>()
        // Newest-modified first; a file that cannot be read or parsed is dropped silently.
        dir(ctx).listFiles()?.sortedByDescending { it.lastModified() }?.forEach { f ->
            try { out.add(Room.fromJson(JSONObject(f.readText()))) } catch (_: Exception) {}
        }
        return out
    }

    fun load(ctx: Context, id: String): Room? {
        val f = File(dir(ctx), "$id.json")
        // Returns null both for a missing file and for unreadable JSON.
        return try { if (f.exists()) Room.fromJson(JSONObject(f.readText())) else null } catch (_: Exception) { null }
    }

    fun delete(ctx: Context, id: String) {
        File(dir(ctx), "$id.json").delete()
    }
}
