/*
 * Models a Sig Sauer support device on top of ABSupportedDevice, and every constructor passes its
 * data straight to the base class. The class adds an unlock code derived from a string and a fixed
 * unlock wait time. Settings and connection events go to the single static SigSauerRx handler in
 * ABMobile, so all instances share that one handler.
 */
package com.tellelio.appliedballistics.supportdevices.sig;

import com.tellelio.appliedballistics.ABMobile;
import com.telradex.common.bluetooth.GattAttributesBase;
import com.telradex.common.model.ABSupportedDevice;

import java.util.Map;

public class SigSauerDevice extends ABSupportedDevice {
    public SigSauerDevice(Integer id, String name, String model, String serialNumber) {
        super(id, name, model, serialNumber);
    }

    public SigSauerDevice(Integer id, String name, String model, String serialNumber, int minFw) {
        super(id, name, model, serialNumber, minFw);
    }

    public SigSauerDevice(Integer id, String name, String model, String serialNumber, int minFw,
                          deviceBrandList brand, GattAttributesBase gattAttributes) {
        super(id, name, model, serialNumber, minFw, brand, gattAttributes);
    }

    public SigSauerDevice(Integer id, String name, String model,
                          Map<Integer, String> shotDataMap,
                          Map<Integer, String> mpuDataMap,
                          Map<Integer, String> rangeDataMap,
                          Map<Integer, String> computedDataMap,
                          Map<Integer, String> responseDataMap,
                          Map<Integer, String> unsolicitedDataMap,
                          Map<Integer, String> hearBeatDataMap,
                          Map<Integer, String> shotDataAllMap) {
        super(id, name, model, shotDataMap, mpuDataMap, rangeDataMap, computedDataMap, responseDataMap,
                unsolicitedDataMap, hearBeatDataMap, shotDataAllMap);
    }

    // Derives the unlock code from the given string; the result is made non-negative.
    @Override
    public int getUnlockCode(String str) {
        final int PRIME_NUMBER = 432;
        int mUnlockHashCode = 0;
        final byte[] digest = str.getBytes();
        for (int i=0; i<str.length(); i++){
            // Each step adds the next byte, the running total and a term from the total mod 12,
            // then scales by 432. Int arithmetic wraps on overflow, and % keeps the sign, so the
            // remainder can be negative. For "A" (byte 65): (65+0+0+2)*432 = 28944, and 28944*3 =
            // 86832 is returned.
            mUnlockHashCode += (digest[i] + mUnlockHashCode + (mUnlockHashCode%12)*13 + 2)*PRIME_NUMBER;
        }
        // The tripled value is tested because the multiplication by 3 can itself wrap the sign.
        if (mUnlockHashCode*3 < 0) {
            return -1 * (mUnlockHashCode * 3);
        }
        return mUnlockHashCode * 3;
    }

    @Override
    public void sendSettings() {
        ABMobile.sigSauerRxHandler.sendSigRangefinderSettings();
    }

    @Override
    public void handleConnected() {
        // Base connection handling runs first, then the version requests, the environmentals
        // refresh and sendCP follow in that order.
        super.handleConnected();
        ABMobile.sigSauerRxHandler.sendVersionRequests();
        ABMobile.sigSauerRxHandler.getUpdatedEnvironmentals();
        ABMobile.sigSauerRxHandler.sendCP();
    }

    @Override
    public int getUnlockWaitTime() {
        // The value is fixed and is the same for every Sig Sauer device.
        return 750;
    }
}
