/*
 * Round-trips profile export codes through a QR image. A QRCode whose app, version, type and data
 * fields are set is rendered by generateQRCode, and a second QRCode then reads the bitmap and must
 * recover the same fields. The data is prepared as an export: the command text is hex-encoded by
 * toHex and then keyed by generateStringFromKey with the code's uuid. The second test renders with
 * native graphics, uses seeded randomness, and reads the share image built by Dialogs.exportImage.
 */
package com.telradex.common.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.tellelio.appliedballistics.models.Dialogs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A profile export image read back gives the same code, as the profile import expects. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class QRCodeTest {
    @Test
    public void profileCodeImageDecodesToSameData() {
        Context ctx = RuntimeEnvironment.getApplication();

        QRCode export = new QRCode(ctx);
        export.appVersion = "552";
        export.appName = "Quantum";
        export.versionType = QRCodeDataTypes.VERSION_BETA;
        export.dataType = QRCodeDataTypes.TYPE_PROFILE;
        // Shaped like GunProfile.toQrCodeString: hex commands keyed with the code's uuid
        String commands = ":AN,308 Win 175gr%:AP,0.505,1,175,0.308,1.24,2600,100%:AS%";
        // The key is the uuid of this freshly built QRCode, so the import must carry the same uuid
        // for the data to decode.
        export.data = QRCode.generateStringFromKey(QRCode.toHex(commands), export.uuid);

        Bitmap image = export.generateQRCode();
        assertNotNull(image);

        QRCode[] read = new QRCode[1];
        QRCode importCode = new QRCode(ctx);
        // readQRCode reports the decoded code through the callback; the one-slot array lets the
        // lambda store it.
        importCode.callback = data -> read[0] = data;
        assertTrue(importCode.readQRCode(image));

        assertNotNull(read[0]);
        assertEquals(QRCodeDataTypes.TYPE_PROFILE, read[0].dataType);
        assertEquals("Quantum", read[0].appName);
        assertEquals("552", read[0].appVersion);
        assertEquals(export.uuid, read[0].uuid);
        assertEquals(export.data, read[0].data);
        // Decoding applies generateStringFromKey with the same uuid again and then turns the hex
        // back into UTF-8 bytes, so the keying step is expected to undo itself.
        String decoded = new String(QRCode.hexStringToByteArray(
                QRCode.generateStringFromKey(read[0].data, read[0].uuid)), java.nio.charset.StandardCharsets.UTF_8);
        assertEquals(commands, decoded);
    }

    /** Varied profile exports, shared as the app shares them, all read back by the import. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void everySharedProfileExportReadsBack() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The fixed seed 19 makes the hundred exports identical on every run, so a failing index
        // can be reproduced.
        java.util.Random random = new java.util.Random(19);
        for (int i = 0; i < 100; i++) {
            QRCode export = new QRCode(ctx);
            export.appVersion = "552";
            export.appName = "Quantum";
            export.versionType = QRCodeDataTypes.VERSION_BETA;
            export.dataType = QRCodeDataTypes.TYPE_PROFILE;
            export.uuid = String.format("%016X%016X", random.nextLong(), random.nextLong());
            StringBuilder commands = new StringBuilder(":AN,Rifle " + i + "%:AP," + random.nextInt(1000) + "%:AC");
            // Up to 199 extra numbers vary the data length, and with it the code size, across
            // exports.
            for (int n = random.nextInt(200); n > 0; n--) {
                commands.append(',').append(random.nextInt(100000));
            }
            export.data = QRCode.generateStringFromKey(QRCode.toHex(commands + "%:AS%"), export.uuid);

            // the image that the code dialog's share button saves, logo and title under the code
            Bitmap shared = Dialogs.exportImage(ctx, export.generateQRCode(), "Rifle " + i);
            QRCode importCode = new QRCode(ctx);
            assertTrue("export " + i, importCode.readQRCode(shared));
            assertEquals(export.data, importCode.data);
        }
    }
}
