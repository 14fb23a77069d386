package com.tellelio.appliedballistics.supportdevices.leica;

import com.tellelio.appliedballistics.ABMobile;
import com.tellelio.appliedballistics.rxhandlers.LeicaRx;
import com.telradex.common.bluetooth.GattAttributes;

public class LeicaAttributes extends GattAttributes {

    @Override
    public LeicaRx GetHandler() {
        return ABMobile.leicaRxHandler;
    }

}
