package com.telradex.common.units

/**
 * Units may be null, so implementations must cope with it being absent.
 */
interface FieldFormatterUnitsHandler {
    /**
     * Process units
     * @param fieldType to detect which FieldType to format
     * @param value value to format
     * @param region region code
     * @param units units setting, may be null
     */
    fun process(fieldType: Int, value: Double, region: String, units: Int?): FieldFormatterUnitsResult
}
