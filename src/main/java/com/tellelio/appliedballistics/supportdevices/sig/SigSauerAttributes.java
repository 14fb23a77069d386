/*
 * Supplies the GATT attribute set for Sig Sauer devices, which uses the shared static receive
 * handler held by ABMobile.
 */
package com.tellelio.appliedballistics.supportdevices.sig;

import com.tellelio.appliedballistics.ABMobile;
import com.tellelio.appliedballistics.rxhandlers.SigSauerRx;
import com.telradex.common.bluetooth.GattAttributes;

public class SigSauerAttributes extends GattAttributes {

    @Override
    public SigSauerRx GetHandler() {
        return ABMobile.sigSauerRxHandler;
    }
}
