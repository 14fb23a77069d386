package com.telradex.common.bluetooth;

/**
 * Receive handler for one device family. The service hands every notification's bytes to the
 * active handler first, then to the registered rxHandlers until one of them returns true.
 */
public abstract class BluetoothRX {

    /**
     * @param data bytes of one characteristic notification
     * @return true when the data was consumed by this handler
     */
    public abstract boolean handleRX(byte[] data);
}
