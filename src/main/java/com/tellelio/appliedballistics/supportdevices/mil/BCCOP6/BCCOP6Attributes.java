/*
 * Supplies the GATT attribute set for this device with the military-device receive handler held
 * statically on ABMobile.
 */
package com.tellelio.appliedballistics.supportdevices.mil.BCCOP6;

import com.tellelio.appliedballistics.ABMobile;
import com.tellelio.appliedballistics.rxhandlers.MilDeviceRx;
import com.telradex.common.bluetooth.GattAttributes;

public class BCCOP6Attributes extends GattAttributes {
    @Override
    public MilDeviceRx GetHandler() {
        // Every instance returns the same static handler instead of owning its own.
        return ABMobile.milRxHandler;
    }
}
