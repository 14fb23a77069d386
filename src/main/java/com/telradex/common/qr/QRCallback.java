package com.telradex.common.qr;

/**
 * Receives a QR code once it has been read from the camera scanner or from a gallery image.
 */
public interface QRCallback {
    void onDataRead(QRCode data);
}
