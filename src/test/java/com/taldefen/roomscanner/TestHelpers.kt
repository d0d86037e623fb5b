package com.taldefen.roomscanner

import android.widget.Button
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

/** Starts the app as the launcher does and lets its posted work run. */
fun startMain(): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java).setup().get().also { ShadowLooper.idleMainLooper() }

/** A user's press of a button, with what it posts run. */
fun MainActivity.tap(id: Int) { findViewById<Button>(id).performClick(); ShadowLooper.idleMainLooper() }

fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
