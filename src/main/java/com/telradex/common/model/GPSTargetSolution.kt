/*
 * Result row holding distance, range, coordinate text and a number label, which defaults to "-".
 */
package com.telradex.common.model

class GPSTargetSolution(target: GPSTarget, solution: Solution) {
    var distance = 0.0
    var range = 0.0
    var number = "-"
    var coordinates = ""
}
