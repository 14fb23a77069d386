/*
 * Pairs an event name with a counter, starting empty and zero.
 */
package com.telradex.common.model

class AppEvent {
    var eventName: String = ""
    var count: Int = 0
}
