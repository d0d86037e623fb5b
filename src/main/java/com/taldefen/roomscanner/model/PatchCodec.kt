/*
 * Converts patch bytes to and from Base64 text so they can sit inside JSON records.
 */
package com.taldefen.roomscanner.model

import android.util.Base64

/** Base64 helpers for patch bytes; decode returns null for empty or invalid input. */
object PatchCodec {
    /**
     * NO_WRAP keeps the output on a single line.
     */
    fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
    fun decode(s: String): ByteArray? = try {
        if (s.isEmpty()) null else Base64.decode(s, Base64.DEFAULT)
    } catch (e: Exception) { null }
}
