/*
 * Holds a string key that is private, so it is visible only within this file.
 */
package com.taldefen.roomscanner.photo

private const val KEY_PENDING_PHOTO = "pending_photo_path"
