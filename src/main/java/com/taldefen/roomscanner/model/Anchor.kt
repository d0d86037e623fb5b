package com.taldefen.roomscanner.model

/**
 * Known-size reference object the user can tap to calibrate tape-measure
 * mode. Each carries its real dimension (inches) and whether that dimension
 * is the vertical axis.
 */
data class Anchor(val label: String, val short: String, val sizeIn: Double, val useHeight: Boolean = false)
