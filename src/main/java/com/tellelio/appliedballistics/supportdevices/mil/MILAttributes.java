/*
 * Returns the single static ABMobile.milRxHandler as the handler for these GATT attributes, the
 * same object on every call.
 */
package com.tellelio.appliedballistics.supportdevices.mil;

import com.tellelio.appliedballistics.ABMobile;
import com.tellelio.appliedballistics.rxhandlers.MilDeviceRx;
import com.telradex.common.bluetooth.GattAttributes;

public class MILAttributes extends GattAttributes {

    @Override
    public MilDeviceRx GetHandler() {
        return ABMobile.milRxHandler;
    }
}
