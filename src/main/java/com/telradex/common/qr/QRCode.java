package com.telradex.common.qr;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

/**
 * A QR code exchanged between apps. The exposed fields are written as JSON into the code image,
 * and reading an image (camera scanner or gallery) fills them back in and calls callback.
 */
public class QRCode {
    private static final String TAG = "QRCode";

    // Barcode scanner app that returns the text it read as SCAN_RESULT
    private static final String SCANNER_PACKAGE = "com.google.zxing.client.android";
    private static final String SCANNER_ACTION = "com.google.zxing.client.android.SCAN";

    private static final int QR_SIZE = 800;

    @Expose public String appVersion = "";
    @Expose public String appName = "";
    @Expose public int versionType = 0;
    @Expose public int dataType = 0;
    @Expose public String data = "";
    /**
     * Hex, because the payloads are XOR'd with it through generateStringFromKey.
     */
    @Expose public String uuid;

    public QRCallback callback = null;

    private final Context context;

    public QRCode(Context context) {
        this.context = context;
        uuid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    /**
     * The code image for this object's exposed fields, or null when they do not fit a QR code.
     */
    public Bitmap generateQRCode() {
        return generateQRCode(toJson(), null);
    }

    /**
     * Encodes text as a black on white QR image. With a logo, the logo is drawn over the middle
     * fifth, which the error correction level covers. Returns null when the text does not fit.
     */
    public static Bitmap generateQRCode(String text, Bitmap logo) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // Dialogs.exportImage draws its logo and title over the image's bottom 30 px: 6 modules
            // keep at least 37 px of white under the code at every version.
            hints.put(EncodeHintType.MARGIN, 6);
            hints.put(EncodeHintType.ERROR_CORRECTION, logo != null ? ErrorCorrectionLevel.M : ErrorCorrectionLevel.L);

            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

            if (logo != null) {
                int logoSize = width / 5;
                int left = (width - logoSize) / 2;
                int top = (height - logoSize) / 2;
                Canvas canvas = new Canvas(bitmap);
                canvas.drawBitmap(logo, null, new Rect(left, top, left + logoSize, top + logoSize), null);
            }

            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "QR encode failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Decodes the QR image, fills this object from its JSON and calls callback. Returns false,
     * leaving the fields unchanged, when no code or no valid JSON is found.
     */
    public boolean readQRCode(Bitmap bitmap) {
        String text = decodeQRCode(bitmap);
        if (text == null) {
            return false;
        }
        return readQRString(text);
    }

    private boolean readQRString(String text) {
        QRCode read;
        try {
            read = gson().fromJson(text, QRCode.class);
        } catch (Exception e) {
            Log.e(TAG, "QR data is not a QR code object: " + e.getMessage());
            return false;
        }
        if (read == null) {
            return false;
        }

        appVersion = read.appVersion;
        appName = read.appName;
        versionType = read.versionType;
        dataType = read.dataType;
        data = read.data;
        uuid = read.uuid;

        if (callback != null) {
            callback.onDataRead(this);
        }
        return true;
    }

    private static String decodeQRCode(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");

        try {
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            // The multi reader weighs every finder-like pattern; the single reader stops at the first
            // three it confirms, which in about 1 code in 20 include one in the data.
            Result result = new QRCodeMultiReader().decodeMultiple(binaryBitmap, hints)[0];
            return result.getText();
        } catch (Exception e) {
            Log.e(TAG, "No QR code found: " + e.getMessage());
            return null;
        }
    }

    private String toJson() {
        return gson().toJson(this);
    }

    private static Gson gson() {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    }

    /**
     * When no app answers the scanner intent, offers to install the scanner from the store.
     */
    public void verifyScannerIsInstalled(Context context) {
        Intent scan = new Intent(SCANNER_ACTION);
        if (scan.resolveActivity(context.getPackageManager()) != null) {
            return;
        }

        new AlertDialog.Builder(context)
                .setTitle("Install Barcode Scanner?")
                .setMessage("Scanning a QR code needs the Barcode Scanner app.")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SCANNER_PACKAGE)));
                    } catch (ActivityNotFoundException e) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + SCANNER_PACKAGE)));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Starts the camera scanner. The text it returns is read like an image's content.
     */
    public void beginScanning(Context context) {
        Intent scan = new Intent(SCANNER_ACTION);
        scan.putExtra("SCAN_MODE", "QR_CODE_MODE");
        scan.putExtra("SCAN_FORMATS", "QR_CODE");

        launchForResult(context, scan, result -> {
            if (result.getData() == null) return;
            String text = result.getData().getStringExtra("SCAN_RESULT");
            if (text != null) {
                readQRString(text);
            }
        });
    }

    /**
     * Lets the user pick an image and reads the QR code in it.
     */
    public void selectQRCodeFromGallery() {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        pick.addCategory(Intent.CATEGORY_OPENABLE);

        launchForResult(context, pick, result -> {
            if (result.getData() == null || result.getData().getData() == null) return;
            Uri uri = result.getData().getData();
            try (InputStream is = context.getContentResolver().openInputStream(uri)) {
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                readQRCode(bitmap);
            } catch (Exception e) {
                Log.e(TAG, "Could not open image: " + e.getMessage());
            }
        });
    }

    private interface ResultHandler {
        void onResult(androidx.activity.result.ActivityResult result);
    }

    /**
     * Uses the activity's result registry directly, so it can be called after onCreate. The
     * registration is dropped once the result arrives.
     */
    private void launchForResult(Context context, Intent intent, ResultHandler handler) {
        if (!(context instanceof ComponentActivity)) {
            Log.e(TAG, "QR reading needs an activity");
            return;
        }
        ActivityResultLauncher<Intent>[] holder = new ActivityResultLauncher[1];
        holder[0] = ((ComponentActivity) context).getActivityResultRegistry().register(
                "qr_" + UUID.randomUUID(),
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    holder[0].unregister();
                    handler.onResult(result);
                });
        try {
            holder[0].launch(intent);
        } catch (ActivityNotFoundException e) {
            holder[0].unregister();
            Log.e(TAG, "No app to read the QR code: " + e.getMessage());
        }
    }

    /**
     * Uppercase hex of the text's UTF-8 bytes, e.g. "AB" gives "4142".
     */
    public static String toHex(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /**
     * Reverse of toHex. An odd trailing character is ignored.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length() / 2;
        byte[] data = new byte[len];
        for (int i = 0; i < len; i++) {
            data[i] = (byte) ((Character.digit(s.charAt(2 * i), 16) << 4)
                    + Character.digit(s.charAt(2 * i + 1), 16));
        }
        return data;
    }

    /**
     * XORs hex data with a hex key repeated to the data's length (a simple stream cipher), so
     * applying the same key twice gives the data back. A key that is not even-length hex (such as
     * a profile key text) is used as the hex of its UTF-8 text. An empty key, or data that is not
     * even-length hex, gives "". Example: data "4142" with key "01" gives "4043".
     */
    public static String generateStringFromKey(String dataString, String keyString) {
        if (keyString.isEmpty()) return "";
        if (stringToBytes(keyString) == null) keyString = toHex(keyString);

        StringBuilder keyAsStream = new StringBuilder();
        while (keyAsStream.length() < dataString.length()) {
            keyAsStream.append(keyString);
        }

        byte[] dataArray = stringToBytes(dataString);
        byte[] keyArray = stringToBytes(keyAsStream.toString());

        if (dataArray == null || keyArray == null || dataArray.length > keyArray.length) return "";

        StringBuilder encryptedString = new StringBuilder();
        for (int index = 0; index < dataArray.length; index++) {
            encryptedString.append(String.format("%02X", (byte) (dataArray[index] ^ keyArray[index])));
        }
        return encryptedString.toString();
    }

    /**
     * Hex text to bytes, or null on odd length or a non-hex pair.
     */
    private static byte[] stringToBytes(String s) {
        int len = s.length();
        if ((len % 2) != 0) return null;

        byte[] b = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            try {
                b[i / 2] = (byte) Integer.parseInt(s.substring(i, i + 2), 16);
            } catch (NumberFormatException ex) {
                return null;
            }
        }
        return b;
    }
}
