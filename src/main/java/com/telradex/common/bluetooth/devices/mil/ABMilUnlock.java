/*
 * Names the coefficient groups that ABMilType.getUnlock switches on; several models share one
 * group.
 */
package com.telradex.common.bluetooth.devices.mil;

enum ABMilUnlock {


    DEFAULT,
    MARS,
    PAL,
    FN,
    WMM,
    RSHUD,
    PT,
    WILCOX,
    PLRF
}
