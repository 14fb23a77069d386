package com.telradex.common.units

/**
 * The returned result carries a handled flag alongside the converted number.
 */
interface FieldFormatterConversionHandler {
    /**
     * Process value conversion
     * @param value Number value
     * @param fieldType Field type
     * @param convert Need to convert or not
     * @param units Units setting
     * @param range Range
     */
    fun process(
        value: Double,
        fieldType: Int,
        convert: Boolean,
        units: Int,
        range: Double
    ): FieldFormatterConversionResult
}
