/*
 * Pairs a text label with a length in inches.
 */
package com.taldefen.roomscanner.model

data class Measurement(val label: String, val inches: Double)
