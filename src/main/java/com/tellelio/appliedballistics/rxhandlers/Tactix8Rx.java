/*
 * Turns bytes received over Bluetooth LE into colon-prefixed, comma-separated text frames, parses
 * each frame by its leading command token, and stores the values in static fields, inherited
 * DeviceData fields or the profile being downloaded. handleRX filters and buffers bytes until a
 * carriage return, then hands the frame to parseGarminRx, which checks several frame types with
 * verifyChecksum before reading fields by position. Profile download is a request/reply loop:
 * sendDownloadGuns queues :GN, the :GN reply gives the count and requests slot 1, the profile
 * frames fill downloadProfile and are acknowledged, and an :AS or :PS frame stores a copy and
 * either requests the next slot or broadcasts completion. Outgoing frames are queued through
 * BluetoothLeService.sendMessage as BTEvent objects whose run method sends the checksummed text.
 * Most state is static, so every instance of this class shares it.
 */
package com.tellelio.appliedballistics.rxhandlers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tellelio.appliedballistics.ABMobile;
import com.tellelio.appliedballistics.callbacks.GarminCallback;
import com.telradex.common.Preferences;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.model.BTEvent;
import com.telradex.common.model.GunProfile;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Extends DeviceData, whose inherited fields (ack flags, temp, pressure, humidity, license levels,
 * deviceID and others) are written by the parse handlers below; the static fields declared here
 * are written by incoming frames and can be read without an instance.
 */
public class Tactix8Rx extends DeviceData {
    public static double incl;
    /**
     * hum and pres are filled only by :A3; the :GS and :GO frames write the inherited humidity and
     * pressure fields instead.
     */
    public static double hum;
    public static double pres;
    /**
     * bc, bw, bd and mv come from :A1 and bl, zr, bh and rt from :A2, each in frame order; they
     * are separate from the per-slot values stored in downloadProfile.
     */
    public static double bc;
    public static double bw;
    public static double bd;
    public static double zr;
    public static double bl;
    public static double bh;
    public static double mv;
    public static double rt;

    /**
     * curProfileNum and curGunName are set from the last two fields of :A3; curGunName keeps "---"
     * until such a frame arrives.
     */
    public static int curProfileNum;

    public static String curGunName="---";
    /**
     * Set from the fourth field of :A3.
     */
    public static double lat;
    /**
     * True while a profile download is running; it is set when a queued :GN or :AD event is
     * actually sent, cleared only when the last slot is stored, and decides whether a :GN reply
     * starts the slot requests.
     */
    static boolean downloadingGuns;
    /**
     * Used to send the progress and completion broadcasts after each stored profile.
     */
    Context context;

    /**
     * Profiles stored by :AS and :PS frames, in arrival order; sendDownloadGuns replaces it with a
     * new empty list rather than clearing the old one.
     */
    public static List<GunProfile> remoteProfiles = new ArrayList<>();
    /**
     * Profile being assembled from :AN, :AP, :AV, :AM, :AC and :SC frames; each :AU frame replaces
     * it with a fresh object.
     */
    public static GunProfile downloadProfile = new GunProfile();
    /**
     * Slot number taken from the latest :AU frame and compared with remoteProfileCount to decide
     * whether the download is done.
     */
    public static int remoteProfileSlot=0;
    /**
     * Number of profiles the device reported in its :GN reply.
     */
    public static int remoteProfileCount=0;

    static final int MAXIMUM_PROFILE_COUNT = 50;
    /**
     * Static, so each newly constructed instance replaces the callback that :SK frames notify for
     * all instances.
     */
    private static GarminCallback callback;

    /**
     * Partial frame carried across handleRX calls, so a frame split over several Bluetooth buffers
     * is rebuilt before it is parsed.
     */
    protected String rxString="";

    static String TAG = "Tactix8Rx";

    /**
     * Keeps the context for broadcasts, passes it to the inherited SetContext, and puts the
     * callback into the shared static field.
     */
    public Tactix8Rx(Context context, GarminCallback cb){
        this.context = context;
        callback = cb;
        SetContext(context);
    }

    /**
     * Returns false without touching rxString when the connected rangefinder does not use the new
     * protocol; otherwise it consumes the whole buffer and returns true even when no frame was
     * completed.
     */
    @Override
    public boolean handleRX(byte[] buffer) {
        // ISO-8859-1 maps each byte to exactly one char, so the raw copy keeps the buffer
        // unchanged before any filtering.
        BluetoothLeService.rxStringRawCommunicationQueue=new String(buffer, StandardCharsets.ISO_8859_1);
        byte[] bytes = buffer;
        if (ABMobile.garminManager.useNewComms(BluetoothLeService.rangefinderName)) {
            for (byte aByte : bytes) {
                // Only letters, digits, CR, ':', '+', '-', space, ',' and '.' are kept, so any
                // other byte inside a frame simply disappears. The byte is widened to a signed
                // int, so bytes 0x80 and above are negative and never pass the letter or digit
                // test.
                if ((!Character.isAlphabetic(aByte) && !Character.isDigit(aByte) && aByte != 13 && aByte != 0x3A && aByte != 0x2B && aByte != 0x2D && aByte != 0x20 && aByte != 0x2C && aByte != 0x2E)) {
                    // skip any other character
                } else {
                    // A colon starts a new frame and discards whatever was buffered; for example,
                    // buffered "xy" followed by ':' leaves just ":", and the following bytes build
                    // on that.
                    if (aByte == 0x3A) {
                        rxString = ":";
                    } else if (aByte == 13) {
                        // CR ends a frame. A buffer that holds a frame start is handed to the
                        // parser, and the buffer is then cleared.
                        if (rxString.startsWith(":")) parseGarminRx(rxString);
                        rxString = "";
                    } else
                        rxString += String.format(Locale.US, "%c", aByte);
                }
            }
        }else{
            Log.i(TAG,"Not a new comms garmin - "+BluetoothLeService.rangefinderName);
            return false;
        }
        return true;
    }



    /**
     * Splits the frame on commas and compares the first token with each command in a chain of
     * separate if blocks, not else-if, so more than one block can run for one command, as :AS
     * does. Fields are read by position and the trailing checksum token is left unread; a frame
     * with no comma yields its whole text as the command.
     */
    void parseGarminRx(String rxPacket){
        StringTokenizer tokenizer;
        String commandStr;

        Log.d(TAG,"RX: "+rxPacket);

        tokenizer = new StringTokenizer(rxPacket,",");
        commandStr=tokenizer.nextToken();

        // Example: ":GN,5,<checksum>" sets remoteProfileCount to 5.
        if(commandStr.equals(":GN")) {
            try {
                // verifyChecksum gets the whole frame, including the command token, as received
                // without its CR.
                if (!verifyChecksum(rxPacket, false)) return;
                remoteProfileCount=Integer.parseInt(tokenizer.nextToken().trim());
                com.telradex.common.Log.d(TAG,"landed in GN, sending AD");
                // Slot requests start at 1 and only when a download started by sendDownloadGuns is
                // running.
                if(downloadingGuns){
                    sendRequestGun(1);
                }
                device_ack_received=true;
                ack_received=true;
            } catch (NumberFormatException e) {
            }
        }

        // :GS and :GO share one layout: temp, pressure, humidity, inc and az, then the sixth field
        // copied into both ws1 and ws2, and the seventh into wd without the division by 30 that
        // :AB applies.
        if(commandStr.equals(":GS") || commandStr.equals(":GO")) {
            try {
                if (!verifyChecksum(rxPacket, false)) return;
                temp = Double.parseDouble(tokenizer.nextToken());
                pressure = Double.parseDouble(tokenizer.nextToken());
                humidity = Double.parseDouble(tokenizer.nextToken());
                inc = Double.parseDouble(tokenizer.nextToken());
                az = Double.parseDouble(tokenizer.nextToken());

                ws1 = ws2 = Double.parseDouble(tokenizer.nextToken());
                wd = Double.parseDouble(tokenizer.nextToken());

            } catch (NumberFormatException e) {
            }
        }

        // This block reads the :AS status without a checksum check, and any status sets
        // device_ack_received.
        if(commandStr.equals(":AS")) {
            try {
                String status = tokenizer.nextToken();
                if (status.equals("FAIL")) {
                    //gun profile download error
                }
                //set ACK flags
                device_ack_received=true;
                // Returning here keeps a SYNC or FAIL status out of the profile-storing block for
                // :AS further down. Any other status falls through and stores downloadProfile.
                if(status.equals("SYNC") || status.equals("FAIL")){
                    return;
                }

            } catch (Exception e) {
            }
        }

        // Field order is mv, bc, bw, bd; if a later field fails to parse, the fields before it
        // have already been written.
        if(commandStr.equals(":A1")) {
            try {
                if (!verifyChecksum(rxPacket, false)) return;
                mv = Double.parseDouble(tokenizer.nextToken());
                bc = Double.parseDouble(tokenizer.nextToken());
                bw = Double.parseDouble(tokenizer.nextToken());
                bd = Double.parseDouble(tokenizer.nextToken());
            } catch (NumberFormatException e) {
            }
        }

        // Field order is bl, zr, bh, rt, with the same partial-write behavior on a bad field.
        if(commandStr.equals(":A2")) {
            try {
                if (!verifyChecksum(rxPacket, false)) return;
                bl = Double.parseDouble(tokenizer.nextToken());
                zr = Double.parseDouble(tokenizer.nextToken());
                bh = Double.parseDouble(tokenizer.nextToken());
                rt = Double.parseDouble(tokenizer.nextToken());
            } catch (NumberFormatException e) {
            }
        }

        // Writes the inherited temp but the static pres and hum, then lat, curProfileNum and
        // curGunName; the gun name cannot contain a comma, since commas split the fields.
        if(commandStr.equals(":A3")) {
            try {
                if (!verifyChecksum(rxPacket, false)) return;
                temp = Double.parseDouble(tokenizer.nextToken());
                pres = Double.parseDouble(tokenizer.nextToken());
                hum = Double.parseDouble(tokenizer.nextToken());
                lat = Double.parseDouble(tokenizer.nextToken());
                curProfileNum=Integer.parseInt(tokenizer.nextToken());
                curGunName=tokenizer.nextToken();
            } catch (NumberFormatException e) {
            }
        }

        // Field order is curHoldSetting, el, wd1, wd2, rng, ws1, ws2, wd, energy, velocity; for
        // example a received 90 is stored in wd as 3.0.
        if(commandStr.equals(":AB")) {
            try {
                if (!verifyChecksum(rxPacket, false)) return;
                curHoldSetting = Integer.parseInt(tokenizer.nextToken());
                el = Double.parseDouble(tokenizer.nextToken());
                wd1 = Double.parseDouble(tokenizer.nextToken());
                wd2 = Double.parseDouble(tokenizer.nextToken());
                rng = Double.parseDouble(tokenizer.nextToken());
                //get winds here
                ws1 = Double.parseDouble(tokenizer.nextToken());
                ws2 = Double.parseDouble(tokenizer.nextToken());
                wd = Double.parseDouble(tokenizer.nextToken()) / 30.0; //degrees / 30
                energy = Double.parseDouble(tokenizer.nextToken());
                velocity = Double.parseDouble(tokenizer.nextToken());
            } catch (NumberFormatException e) {
            }
        }

        if(commandStr.equals(":AE")) {
        }

        if(commandStr.equals(":AX")) {

        }

        // Sets both flags with no checksum check.
        if(commandStr.equals(":AK")) {
            //set ACK flags
            device_ack_received=true;
            ack_received=true;
        }

        if(commandStr.equals(":PA")) {
        }

        if(commandStr.equals(":RA")) {
        }

        // Clears only device_ack_received; ack_received keeps whatever value it had.
        if(commandStr.equals(":NA")) {
            device_ack_received=false;
            //set ACK flags
        }

        if(commandStr.equals(":AQ")) {
        }

        // Starts a profile: the field becomes remoteProfileSlot and a new downloadProfile replaces
        // the previous one. This block has no try, so a non-numeric slot throws out of
        // parseGarminRx and handleRX.
        if(commandStr.equals(":AU")) {
            int profileSize = Integer.parseInt(tokenizer.nextToken());
            remoteProfileSlot=profileSize;
            downloadProfile = new GunProfile();
            sendAck();
        }

        if(commandStr.equals(":AG")) {
            try {
                String slotStr = tokenizer.nextToken();
            } catch (Exception e) {
                System.out.println("---> BAD NUMBER");
            }
        }

        // Stores the id in both the inherited deviceID and Preferences.deviceID, with no checksum
        // check.
        if(commandStr.equals(":GI")) {
            String id = tokenizer.nextToken();
            deviceID=id;
            Preferences.deviceID=id;
            ack_received=true;
        }
        // ack_received is set before the checksum test, so the flag is raised even when the frame
        // is then rejected.
        if(commandStr.equals(":LL")) {
            ack_received=true;
            if(!verifyChecksum(rxPacket,false)) return;
            try {
                // The first field counts the levels that follow, and levels beyond that count are
                // reset to 0; for example ":LL,2,3,1,<checksum>" gives level 1 = 3, level 2 = 1,
                // and levels 3 and 4 = 0.
                int length=Integer.parseInt(tokenizer.nextToken());
                licenseLevel1Int=Integer.parseInt(tokenizer.nextToken());
                licenseLevel2Int    =0;
                licenseLevel3Int    =0;
                licenseLevel4Int    =0;
                if(length>1) licenseLevel2Int=Integer.parseInt(tokenizer.nextToken());
                if(length>2) licenseLevel3Int=Integer.parseInt(tokenizer.nextToken());
                if(length>3) licenseLevel4Int=Integer.parseInt(tokenizer.nextToken());
                Log.d("RxData","Available Licenses:");
                if(licenseLevel1Int>0) Log.d("RxData","Level 1 "+licenseLevel1Int);
                if(licenseLevel2Int>0) Log.d("RxData","Level 2 "+licenseLevel2Int);
                if(licenseLevel3Int>0) Log.d("RxData","Level 3 "+licenseLevel3Int);
                if(licenseLevel4Int>0) Log.d("RxData","Level 4 "+licenseLevel4Int);
                //Now do provisioning
                if(!deviceID.contains("---")){
                    new ProvisioningTask().execute("");
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // A level of -2 is stored in device_solver_level but does not notify the callback.
        if(commandStr.equals(":SK")) {
            ack_received=true;
            device_solver_level=Integer.parseInt(tokenizer.nextToken());
            if(device_solver_level!=-2)
            callback.licenseLevelChanged(device_solver_level);
        }

        // The name goes into downloadProfile.pro and, like every field, cannot hold a comma.
        if(commandStr.equals(":AN")) {
            try {
                String name = tokenizer.nextToken();
                downloadProfile.pro=name;
                sendAck();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Reads 22 fields in fixed order: bc, dc (integer), bw, bd, bl, mv, zr, shi, bt, then six
        // interleaved pairs vl[0], dsf[0] through vl[5], dsf[5], and finally scopeUnits (integer).
        // When fields run out, nextToken throws NoSuchElementException, which the catch below
        // handles; the ack is then not sent, unlike :AM and :AC.
        if(commandStr.equals(":AP")) {
            try {
                String tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.bc=Double.parseDouble(tmpStr);
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.dc=Integer.parseInt(tmpStr);
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.bw=Double.parseDouble(tmpStr);
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.bd=Double.parseDouble(tmpStr);
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.bl=Double.parseDouble(tmpStr);
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.mv=Double.parseDouble(tmpStr);
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.zr=Double.parseDouble(tmpStr);
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.shi=Double.parseDouble(tmpStr);
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.bt=Double.parseDouble(tmpStr);
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.vl[0]=Double.parseDouble(tmpStr);
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.dsf[0]=Double.parseDouble(tmpStr);
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.vl[1]=Double.parseDouble(tmpStr);
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.dsf[1]=Double.parseDouble(tmpStr);
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.vl[2]=Double.parseDouble(tmpStr);
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.dsf[2]=Double.parseDouble(tmpStr);
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.vl[3]=Double.parseDouble(tmpStr);
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.dsf[3]=Double.parseDouble(tmpStr);
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.vl[4]=Double.parseDouble(tmpStr);
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.dsf[4]=Double.parseDouble(tmpStr);
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.vl[5]=Double.parseDouble(tmpStr);
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.dsf[5]=Double.parseDouble(tmpStr);
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.scopeUnits=Integer.parseInt(tmpStr);
                sendAck();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The first six values fill mv_temp row 0 and the next six fill row 1; the ack follows
        // only a complete parse.
        if(commandStr.equals(":AV")) {
            try {
                String tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.mv_temp[0][0]=Double.parseDouble(tmpStr);
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.mv_temp[0][1]=Double.parseDouble(tmpStr);
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.mv_temp[0][2]=Double.parseDouble(tmpStr);
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.mv_temp[0][3]=Double.parseDouble(tmpStr);
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.mv_temp[0][4]=Double.parseDouble(tmpStr);
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.mv_temp[0][5]=Double.parseDouble(tmpStr);
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.mv_temp[1][0]=Double.parseDouble(tmpStr);
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.mv_temp[1][1]=Double.parseDouble(tmpStr);
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.mv_temp[1][2]=Double.parseDouble(tmpStr);
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.mv_temp[1][3]=Double.parseDouble(tmpStr);
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.mv_temp[1][4]=Double.parseDouble(tmpStr);
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.mv_temp[1][5]=Double.parseDouble(tmpStr);
                sendAck();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Writes 32 values into column 0 of DC, rows 0 to 31, with auxi as the row index.
        if(commandStr.equals(":AM")) {
            try {
                int auxi=0;
                String tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][0]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][0]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][0]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][0]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][0]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][0]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][0]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][0]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][0]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][0]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][0]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][0]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][0]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][0]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][0]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][0]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][0]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][0]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][0]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][0]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][0]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][0]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][0]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][0]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][0]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][0]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][0]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][0]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][0]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][0]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][0]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][0]=Double.parseDouble(tmpStr);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // the device expects an ack even when the packet was incomplete
                sendAck();
            }
        }



        // Fills column 1 of DC, rows 0 to 31, in the same way as :AM fills column 0.
        if(commandStr.equals(":AC")) {
            try {
                int auxi=0;
                String tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][1]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][1]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][1]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][1]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][1]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][1]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][1]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][1]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][1]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][1]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][1]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][1]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][1]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][1]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][1]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][1]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][1]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][1]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][1]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][1]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][1]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][1]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][1]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][1]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][1]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][1]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][1]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][1]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][1]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][1]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][1]=Double.parseDouble(tmpStr);  auxi++;
                tmpStr = tokenizer.nextToken();if(tmpStr==null) return;
                downloadProfile.DC[auxi][1]=Double.parseDouble(tmpStr);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // the device expects an ack even when the packet was incomplete
                sendAck();
            }
        }

        // Sets ztemp, zpress, zhum and sightinconditions, which is true only for the value 1 (0 or
        // 2 both give false). There is no try here, so a bad number or missing field leaves this
        // method with an exception and no ack.
        if(commandStr.equals(":SC")) {
            downloadProfile.ztemp=Double.parseDouble(tokenizer.nextToken());
            downloadProfile.zpress=Double.parseDouble(tokenizer.nextToken());
            downloadProfile.zhum=Double.parseDouble(tokenizer.nextToken());
            downloadProfile.sightinconditions= Integer.parseInt(tokenizer.nextToken()) == 1;
            sendAck();
        }

        // ":AS" also matched the status block above. An ":AS,SYNC" or ":AS,FAIL" already returned
        // there, so only :PS and other :AS statuses reach this point, and each one stores the current
        // downloadProfile as a finished profile.
        if(commandStr.equals(":AS") ||commandStr.equals(":PS")) {

            // The useMVTemp choice is set from hasMVTemp() before copying, so the stored copy
            // carries it.
            downloadProfile.setUseMVTemp(downloadProfile.hasMVTemp());

            // The entry added to remoteProfiles is the object returned by copy(), flagged
            // shouldSync, not downloadProfile itself.
            GunProfile p = (GunProfile)downloadProfile.copy();
            p.shouldSync=true;
            remoteProfiles.add(p);
            sendAck();
            // Example: with remoteProfileCount 3, storing slot 3 during a download sends the
            // completion broadcast, while slot 2 sends the progress broadcast and requests slot 3.
            // When downloadingGuns is false the else branch runs, and the queued request sets
            // downloadingGuns back to true once it is sent.
            if(remoteProfileSlot==remoteProfileCount && downloadingGuns){
                downloadingGuns=false;
                Intent intent = new Intent("KESTREL_DONE_RECEIVING");
                context.sendBroadcast(intent);
            }else{
                Intent intent = new Intent("KESTREL_PROFILE_RECEIVED");
                // Reports the slot as received; after slot 2 the extra is 2.
                intent.putExtra("profiles_received",remoteProfileSlot);
                intent.putExtra("profiles_to_receive",remoteProfileCount);
                context.sendBroadcast(intent);
                com.telradex.common.Log.d(TAG,"landed in AS/PS");
                // Requests follow the slot numbers the device reports in :AU, since the next one
                // asked for is remoteProfileSlot+1.
                sendRequestGun(remoteProfileSlot+1);
            }
        }
       return;

    }

    /**
     * Recomputes an XOR checksum over the frame body and compares it with the hex digits that end
     * the frame; every call here passes removePU=false, so offset is 3 and the separator before
     * the digits is left out of both parts.
     */
    static boolean verifyChecksum(String instr, boolean removePU){
        int chksumNum=0,offset;
        char[] ary;

        offset=3;
        if(removePU) offset=4;

        // The body drops the last offset chars, the separator and the checksum digits; a frame
        // shorter than offset makes substring throw StringIndexOutOfBoundsException.
        String body=instr.substring(0,instr.length()-offset);
        ary=body.toCharArray();
        for (char anAry : ary) {
            chksumNum ^= anAry;
        }
        // Example: for ":AK,96" the body ":AK" XORs to 0x3A^0x41^0x4B = 0x30, and 0xAB^0x30^0x0D =
        // 0x96, giving "96" followed by CR.
        String xoredchksum=String.format(Locale.US,"%02X\r", 0xAB ^ chksumNum ^ 0x0D);

        // The test is contains, not equality: the frame's last offset-1 chars, "96" in the
        // example, must occur in the formatted string, and lowercase hex digits never match
        // because %02X is uppercase.
        if(!xoredchksum.contains(instr.substring(instr.length()-(offset-1)))){
            Log.v(TAG,"Checksum error");
            return false;
        }
        return true;
    }

    /**
     * Replaces remoteProfiles with an empty list at once, then queues a :GN event; downloadingGuns
     * becomes true only when that event runs, and the :GN reply then begins the slot requests.
     */
    public void sendDownloadGuns(){

        remoteProfiles=new ArrayList<>();
        try{
            BluetoothLeService.sendMessage(new BTEvent(":GN"){
                @Override
                public void run(){
                    String gunStr=String.format(Locale.US, ":GN");
                    BluetoothLeService.mBluetoothLeService. serialSendMessage(BluetoothLeService.appendCheckSum(gunStr));
                    downloadingGuns=true;
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Queues an :AD request for one slot; slot 4, for example, is sent as ":AD,4" with the
     * checksum appended. slot is final so the anonymous event can still read it when it runs
     * later.
     */
    public void sendRequestGun(final int slot){
        try{
            BluetoothLeService.sendMessage(new BTEvent(":AD"){
                @Override
                public void run(){
                    com.telradex.common.Log.d(TAG,"sending AD");
                    String gunStr=String.format(Locale.US, ":AD,%d",slot);
                    BluetoothLeService.mBluetoothLeService. serialSendMessage(BluetoothLeService.appendCheckSum(gunStr));
                    downloadingGuns=true;
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Queues an :AK frame with its checksum; the profile handlers call it after their frames, and
     * the :AS/:PS handler calls it before deciding whether to request another slot.
     */
    public void sendAck(){
        try {
            BluetoothLeService.sendMessage(new BTEvent(":AK") {
                @Override
                public void run() {
                    String akStr=String.format(Locale.US, ":AK");
                    BluetoothLeService.mBluetoothLeService. serialSendMessage(BluetoothLeService.appendCheckSum(akStr));
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
