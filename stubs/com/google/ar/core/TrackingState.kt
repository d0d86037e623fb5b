/*
 * Stand-in for the ARCore device library (not served by any registry here): a camera held at a
 * fixed height over a flat floor, so the app's AR code runs without a device.
 */
package com.google.ar.core

enum class TrackingState { TRACKING, PAUSED, STOPPED }
