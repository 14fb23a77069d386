package com.telradex.common.units

/**
 * Formats a value into text. The returned result says through its handled flag whether this
 * handler produced it.
 */
interface FieldFormatterHandler {
    /**
     * Process to the required format
     * @param value Number value
     * @param fieldType Field type
     * @param convert Need to convert or not
     * @param customFormat Some custom format
     * @param units Units setting
     * @param range Range
     * @param showPlusMinus Show the sign or not
     * @param preciseHolds Whether holds are precise
     */
    fun process(
        value: Double,
        fieldType: Int,
        convert: Boolean,
        customFormat: String,
        units: Int,
        range: Double,
        showPlusMinus: Boolean,
        preciseHolds: Boolean
    ): FieldFormatterFormatResult

}
