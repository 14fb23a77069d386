/*
 * Packs target sectors and their GPS targets into QR code payloads and unpacks them again.
 * createQRCodes walks the selected groups and then the individual targets, cutting them into
 * batches by row count. Each batch goes through createQRCode and createQRString, which fill a
 * QRCode header, turn the sectors into '%'-terminated command text via getSectorCommand,
 * hex-encode it, key it twice, and serialize the result to JSON. componentsFromQRCode undoes the
 * keying in reverse order, and fromQrCode feeds each command to mapCommand to rebuild the sectors.
 * The profile key comes from the app name and version stored in the code, so decoding needs the
 * same values that were used for encoding.
 */
package com.tellelio.appliedballistics.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tellelio.appliedballistics.ABMobile;
import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.managers.ABSectorSelectorManager;
import com.google.gson.GsonBuilder;
import com.telradex.common.Utilities;
import com.telradex.common.model.GPSTarget;
import com.telradex.common.qr.QRCode;
import com.telradex.common.qr.QRCodeDataTypes;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class QRTargetHandler {
    /**
     * Row budget per code. Each sector header counts as one row and each target as one more, and a
     * batch is flushed as soon as adding a target pushes the count past this value.
     */
    public final int maxRows = 40;

    private Context context;

    public QRTargetHandler(Context context) {
        this.context = context;
    }

    /**
     * Builds the JSON text of one QR code. The appName and version set here are what
     * componentsFromQRCode reads back to rebuild the profile key, so they must match the values
     * toQrCodeString encodes with. The QRCode's own uuid serves as the second key.
     */
    public String createQRString(List<ABTargetSector> targetSectors) {
        QRCode qrCode = new QRCode(context);
        qrCode.appVersion = Integer.toString(ABMobile.version_code);
        qrCode.appName = "Quantum";
        qrCode.versionType = QRCodeDataTypes.VERSION_BETA;
        qrCode.dataType = QRCodeDataTypes.TYPE_TARGET;

        qrCode.data = toQrCodeString(qrCode.uuid, targetSectors);

        return qrToJson(qrCode);
    }

    /**
     * Create QR Codes for all requested target groups and targets
     * When the number of rows exceeds maxRows, a new QR code is created
     * @return A List of QR code bitmaps
     */
    public List<Bitmap> createQRCodes(ABSectorSelectorManager targetSectorSelectorManager, List<ABSectorSelectorManager.TargetGroup> targetGroups, List<ABTargetSector.Metadata> targets) {
        List<Bitmap> qrCodes = new ArrayList<>();
        List<ABTargetSector> targetSectors = new ArrayList<>();
        ABTargetSector targetSector;


        // Decoded once and reused as the logo for every code produced in this call.
        Bitmap targetLogo = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_abqrtarget);

        // Shared by all groups and single targets, so one batch can mix several sectors. It is
        // reset only when a code is flushed.
        int rowCount = 0;
        for (ABSectorSelectorManager.TargetGroup group : targetGroups) {

            List<ABTargetSector.Metadata> sectorList = targetSectorSelectorManager.getSectors(group.path);

            for (ABTargetSector.Metadata selectedSector : sectorList) {
                // Fresh copy of the sector's metadata with an empty target list, filled one target
                // at a time so the sector can be split across codes.
                targetSector = new ABTargetSector(selectedSector.id, selectedSector.path,
                        selectedSector.name, new ArrayList<>(), selectedSector.weight);

                // Get all gps target data for selected sectors
                ABTargetSector foundTargetSector = targetSectorSelectorManager.getSectorById(selectedSector.id);

                // Targets are numbered from 0 within each sector, and the numbering keeps counting
                // after a split. For a sector of 45 targets, the second part starts at id 40.
                int index = 0;
                // Counts the sector's TS header row. A sector without targets still uses up this
                // row, although it is never added.
                rowCount++;

                for(GPSTarget target : foundTargetSector.targets) {
                    // Overwrites the id on each GPSTarget object returned by getSectorById.
                    target.id = index;
                    targetSector.targets.add(target);
                    index++;
                    rowCount++;
                    // Example: a lone sector with 45 targets reaches 41 rows at its 40th target.
                    // One code gets the header plus 40 targets, and the remaining 5 carry on under
                    // a repeated header.
                    if (rowCount > maxRows) {
                        targetSectors.add(targetSector);
                        Bitmap tempQrCode = createQRCode(targetSectors, targetLogo);
                        if (tempQrCode != null) qrCodes.add(tempQrCode);

                        targetSectors = new ArrayList<>();
                        targetSector = new ABTargetSector(selectedSector.id, selectedSector.path,
                                selectedSector.name, new ArrayList<>(), selectedSector.weight);

                        // Starts at 1 to count the repeated header of the continued sector.
                        rowCount = 1;
                    }
                }

                // Drops the empty continuation left behind when a split falls on the sector's last
                // target.
                if(!targetSector.targets.isEmpty())
                    targetSectors.add(targetSector);
            }
        }

        // Add all individual targets to qr codes
        for(ABTargetSector.Metadata target : targets) {
            // Same batching as the group loop above, continuing its row count and its open batch.
            targetSector = new ABTargetSector(target.id, target.path,
                    target.name, new ArrayList<>(), target.weight);

            // Get all gps target data for selected sectors
            ABTargetSector foundTargetSector = targetSectorSelectorManager.getSectorById(target.id);

            int index = 0;
            rowCount++;

            for(GPSTarget singleTarget : foundTargetSector.targets) {
                singleTarget.id = index;
                targetSector.targets.add(singleTarget);
                index++;
                rowCount++;
                if (rowCount > maxRows) {
                    targetSectors.add(targetSector);
                    Bitmap tempQrCode = createQRCode(targetSectors, targetLogo);
                    if (tempQrCode != null) qrCodes.add(tempQrCode);

                    targetSectors = new ArrayList<>();
                    targetSector = new ABTargetSector(target.id, target.path,
                            target.name, new ArrayList<>(), target.weight);

                    rowCount = 1;
                }
            }

            if(!targetSector.targets.isEmpty())
                targetSectors.add(targetSector);
        }

        // Flushes whatever is left. No code is produced when nothing was collected.
        if (!targetSectors.isEmpty()) {
            Bitmap finalQrCode = createQRCode(targetSectors, targetLogo);
            if (finalQrCode != null) qrCodes.add(finalQrCode);
        }

        return qrCodes;
    }

    /**
     * Builds one code image from a batch, passing the logo straight to QRCode.generateQRCode.
     */
    public Bitmap createQRCode(List<ABTargetSector> targetSectors, Bitmap targetLogo) {
        String data = createQRString(targetSectors);
        return QRCode.generateQRCode(data, targetLogo);
    }

    private String qrToJson(QRCode qrCode) {
        // Gson writes only the fields marked with @Expose.
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(qrCode);
    }

    private String toQrCodeString(String uuid, List<ABTargetSector> targetSectors) {
        // Collects the concatenated command text of all sectors in order.
        StringBuilder errorString = new StringBuilder();

        // Convert the target sectors to a command string
        for (ABTargetSector targetSector : targetSectors) {
            errorString.append(getSectorCommand(targetSector));
        }

        // The command text is hex-encoded and then keyed twice, first with the profile key from
        // app name and version code, then with the code's uuid.
        String hexString = QRCode.toHex(errorString.toString());

        String keyString = Utilities.getProfileKey("Quantum", Integer.toString(ABMobile.version_code));
        String scrambledHexString = QRCode.generateStringFromKey(hexString.toString(), keyString);

        scrambledHexString = QRCode.generateStringFromKey(scrambledHexString, uuid);

        return scrambledHexString;
    }

    private String getSectorCommand(ABTargetSector targetSector) {
        StringBuilder assembledString = new StringBuilder();

        // Sector header ':QR,TS,name,path%'. safe() strips all but letters, digits and whitespace,
        // so no field can hold a ',' or '%' separator, and each field is cut to 20 characters. For
        // example, name 'Hill #2' with a null path gives ':QR,TS,Hill 2,%'.
        assembledString.append(String.format(":QR,TS,%s,%s%%",
                safe(targetSector.name).substring(0, Math.min(safe(targetSector.name).length(), 20)),
                safe(targetSector.path != null ? targetSector.path : "")
                        .substring(0, Math.min(safe(targetSector.path != null ? targetSector.path : "").length(), 20))
        ));

        for (GPSTarget target : targetSector.targets) {
            // Target row ':QR,TD,id,manual,description,range,azimuth,inclination%'. The ternary
            // yields a double, so %.0f prints 1 or 0, and the numbers are rounded to whole values.
            // Example: id 3, manual, 'Rock', 512.4, 87.6, -2.3 gives ':QR,TD,3,1,Rock,512,88,-2%'.
            assembledString.append(String.format(Locale.US, ":QR,TD,%d,%.0f,%s,%.0f,%.0f,%.0f%%",
                    target.id, target.isManualTarget ? 1.0 : 0,
                    safe(target.description).substring(0, Math.min(safe(target.description).length(), 20)), target.solution.range, target.sourceAzimuth, target.sourceInclination));
        }

        return assembledString.toString();
    }

    public String[] componentsFromQRCode(QRCode qrCode) {
        // Removes the uuid layer first, then the profile-key layer built from the appName and
        // appVersion carried in the code. It then turns the hex back into UTF-8 text and splits it
        // into one command per '%'.
        String hexString = QRCode.generateStringFromKey(qrCode.data, qrCode.uuid);
        String keyString = Utilities.getProfileKey(qrCode.appName, qrCode.appVersion);
        hexString = QRCode.generateStringFromKey(hexString, keyString);
        byte[] profileString = QRCode.hexStringToByteArray(hexString);
        return new String(profileString, StandardCharsets.UTF_8).split("%");
    }

    /**
     * Replays the commands in order. Each TD row attaches to the sector of the latest TS row, so
     * every code of a split sector decodes on its own.
     */
    public List<ABTargetSector> fromQrCode(QRCode qrCode) {
        String[] components = componentsFromQRCode(qrCode);

        List<ABTargetSector> targetSectors = new ArrayList<>();

        for (String component : components) {
            mapCommand(targetSectors, component);
        }

        return targetSectors;
    }

    /**
     * Generate XOR'd encrypted string using a key string (Simple stream cipher)
     */
    private String generateStringFromKey(String dataString, String keyString) {
        // Returning here also matters because an empty key would never lengthen the stream in the
        // loop below.
        if (keyString.isEmpty()) return "";

        StringBuilder keyAsStream = new StringBuilder();
        // Repeats the key until it is at least as long as the data in characters. With an
        // odd-length key the stream itself can end up odd and then fail to parse.
        while (keyAsStream.length() < dataString.length()) {
            keyAsStream.append(keyString);
        }

        // XOR data string with keyAsStream
        byte[] dataArray = stringToBytes(dataString);
        byte[] keyArray = stringToBytes(keyAsStream.toString());

        // Both strings are read as hex pairs, so odd lengths or non-hex characters make
        // stringToBytes return null and the result empty.
        if (dataArray == null || keyArray == null 
                || dataArray.length > keyArray.length) return "";

        StringBuilder encryptedString = new StringBuilder();

        byte encryptedByte;
        for (int index = 0; index < dataArray.length; index++) {
            encryptedByte = (byte) (dataArray[index] ^ keyArray[index]);
            // Each XOR'd byte becomes two uppercase hex digits. For example, data '0F' with key
            // 'FF' gives 'F0'.
            encryptedString.append(String.format("%02X", encryptedByte));
        }

        return encryptedString.toString();
    }

    /**
     * To Convert a string of hex data into a byte array.
     *
     * @param s is a string of Hex data
     * @return an array of bytes, `null` if any errors
     */
    private byte[] stringToBytes(String s) {
        int len = s.length();

        // Each byte needs two hex digits, so an odd length cannot be parsed.
        if ((len % 2) != 0 ) return null;

        byte[] b = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            int ii = i / 2;
            try {
                // Example: '1A2B' gives {0x1A, 0x2B}. Pairs above 7F wrap to negative bytes, so
                // 'FF' becomes -1.
                b[ii] = (byte) Integer.parseInt(s.substring(i, i + 2), 16);
            } catch (NumberFormatException ex) {
                return null;
            }
        }

        return b;
    }

    /**
     * Parses one command whose '%' terminator was already removed by the split, and appends to the
     * list in place. Malformed commands are dropped without notice.
     */
    private void mapCommand(List<ABTargetSector> targetSectors, String cmd) {
        // If cmd empty, return
        if (cmd.isEmpty()) return;

        // split on ","
        String[] cmds = cmd.split(",", -1);

        // If parts are empty or <2, return
        if (cmds.length < 2) return;

        // If not :QR, return
        if (!cmds[0].toLowerCase().contains("qr")) return;

        // Prefix and type are matched by case-insensitive substring. Because the split uses limit
        // -1, ':QR,TS,Hill 2,' still gives four parts, and the empty path is left unset.
        if (cmds[1].toLowerCase().contains("ts")) {
            if (cmds.length < 3) return;
            ABTargetSector targetSector = new ABTargetSector(cmds[2]);
            if (cmds.length > 3 && !cmds[3].isEmpty()) targetSector.path = cmds[3];
            targetSectors.add(targetSector);

        } else if (cmds[1].toLowerCase().contains("td")) {
            // A TD row needs all eight fields: QR, TD, id, manual flag, description, range,
            // azimuth and inclination.
            if (cmds.length < 8) return;
            // A target row that arrives before any sector header goes into a placeholder sector
            // named Unknown.
            if (targetSectors.isEmpty()) targetSectors.add(new ABTargetSector("Unknown"));
            ABTargetSector targetSector = targetSectors.get(targetSectors.size() - 1);

            GPSTarget target = new GPSTarget();
            try {
                // A non-numeric id falls back to 0.
                target.id = Integer.parseInt(cmds[2]);
            }
            catch(NumberFormatException e){
                target.id = 0;
            }
            target.description = cmds[4];
            // If any of the three numbers fails to parse, all three are reset to 0, including
            // those already parsed.
            try {
                target.solution.range = Double.parseDouble(cmds[5]);
                target.sourceAzimuth = Double.parseDouble(cmds[6]);
                target.sourceInclination = Double.parseDouble(cmds[7]);

            } catch(NumberFormatException e){
                target.solution.range = 0;
                target.sourceAzimuth = 0;
                target.sourceInclination = 0;
            }

            // Only the exact text '1' marks a manual target, matching the 1 or 0 written by
            // getSectorCommand.
            if ("1".equals(cmds[3]))
                target.isManualTarget = true;

            targetSector.targets.add(target);
        }
    }

    /**
     * Keeps only letters, digits and whitespace, removing the ',', '%' and ':' characters that
     * would break the command format.
     */
    private String safe(String input) {
        StringBuilder output = new StringBuilder();
        char ch;

        for (char c : input.toCharArray()) {
            ch = c;
            if (Character.isLetterOrDigit(ch) ||
                    Character.isWhitespace(ch)) {
                output.append(ch);
            }
        }

        return output.toString().replace(":", "");
    }
}
