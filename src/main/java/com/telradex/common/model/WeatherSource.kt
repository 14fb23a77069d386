/*
 * Maps weather source kinds to stored integers; fromInt throws NoSuchElementException for an
 * unknown value.
 */
package com.telradex.common.model

enum class WeatherSource(val value: Int) {
    Unknown(0),
    Online(1),
    Device(2),
    Manual(3);

    companion object {
        fun fromInt(value: Int) = values().first { it.value == value }
    }
}
