/*
 * Carries a units string and whether a handler produced it.
 */
package com.telradex.common.units

class FieldFormatterUnitsResult {
    var handled: Boolean = false
    var result: String = ""
}
