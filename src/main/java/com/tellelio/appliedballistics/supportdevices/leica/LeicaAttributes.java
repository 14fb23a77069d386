/*
 * Returns the single static ABMobile.leicaRxHandler as the handler for these GATT attributes, the
 * same object on every call.
 */
package com.tellelio.appliedballistics.supportdevices.leica;

import com.tellelio.appliedballistics.ABMobile;
import com.telradex.common.bluetooth.devices.leica.ABLeicaRx;
import com.telradex.common.bluetooth.GattAttributes;

public class LeicaAttributes extends GattAttributes {

    @Override
    public ABLeicaRx GetHandler() {
        return ABMobile.leicaRxHandler;
    }

}
