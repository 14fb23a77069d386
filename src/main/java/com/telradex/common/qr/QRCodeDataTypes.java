package com.telradex.common.qr;

/**
 * Values carried in a QR code's dataType and versionType fields.
 */
public class QRCodeDataTypes {
    // dataType: what the payload in data holds
    public static final int TYPE_PROFILE = 1;
    public static final int TYPE_TARGET = 2;

    // versionType: release channel of the app that wrote the code
    public static final int VERSION_BETA = 1;
}
