/*
 * A point on the floor plan, in inches.
 */
package com.taldefen.roomscanner.model

data class Pt(val x: Double, val y: Double)
