/*
 * Carries a converted value and whether a handler produced it.
 */
package com.telradex.common.units

class FieldFormatterConversionResult {
    var handled: Boolean = false
    var result : Double = 0.0
}
