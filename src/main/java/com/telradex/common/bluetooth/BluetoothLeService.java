package com.telradex.common.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.telradex.common.Convert;
import com.telradex.common.Preferences;
import com.telradex.common.ProfileManager;
import com.telradex.common.Utilities;
import com.telradex.common.bluetooth.devices.ABDeviceHandler;
import com.telradex.common.bluetooth.devices.ABDeviceRegistry;
import com.telradex.common.bluetooth.devices.calypso.ABCalypsoDevice;
import com.telradex.common.model.ABSupportedDevice;
import com.telradex.common.model.BTEvent;
import com.telradex.common.model.BTRecurringEvent;
import com.telradex.common.model.Environment;
import com.telradex.common.model.GunProfile;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BluetoothLeService extends Service {
    protected static final String TAG = "BluetoothLeService";
    public static BluetoothLeService mBluetoothLeService;

    public final static String ACTION_GATT_CONNECTED = "ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "ACTION_DATA_AVAILABLE";
    public final static String ACTION_GATT_INVALID = "ACTION_GATT_INVALID";
    public static final String EXTRA_DATA = "EXTRA_DATA";
    public final static String ACTION_BT_ERROR = "ACTION_BT_ERROR";
    public final static String ACTION_BT_CONNECTED = "ACTION_BT_CONNECTED";
    public final static String ACTION_PAIRED = "ACTION_PAIRED";
    public final static String ACTION_PIN_SENT = "ACTION_PIN_SENT";

    public static ABDeviceRegistry registry = new ABDeviceRegistry();
    public static Byte prependByte = null;
    public static boolean isPairing = false;

    public static boolean requireDataDump = true;

    public static boolean btConnected = Boolean.FALSE;
    public static boolean btIsConnecting = Boolean.FALSE;
    public static boolean isSpeedtrackerConnected = Boolean.FALSE;

    private final static byte[] REGISTER_COMMAND = {0, 0, -121, 4, 31, 87, -121, 112, 14, 88, 23, 0};
    static boolean isRegisterCommand = Boolean.FALSE;
    private static byte multi_link_byte = 0;
    static boolean isRegisterCommandSuccessful = Boolean.FALSE;
    static volatile boolean isRegisteringCommand = Boolean.FALSE;
    static boolean isPairingGarmin = Boolean.FALSE;
    public static volatile boolean rangefinder_connect_thread_running = Boolean.FALSE;

    public static boolean rx_lrf_data_dump = Boolean.FALSE;

    public static int STD_PACKET_SIZE = 20;
    public static int BLE_PACKET_SIZE = 20;

    public static boolean pairing_rangefinder_is_connected = Boolean.FALSE;
    public static boolean rangefinder_is_unlocked = Boolean.FALSE;
    public static boolean restartBT = Boolean.FALSE;
    public static boolean restartBTThread = Boolean.FALSE;
    public static boolean ready = Boolean.FALSE;
    public static boolean sync_needed = Boolean.FALSE;

    public static String rangefinderName = "";
    public static String rangefinderAddress = "";
    public static BTDevice activeBTDevice = null;
    public static ABSupportedDevice activeDevice = null;

    public static String connectedDeviceName = null;

    public static int pin_code = 0;

    public static Thread bleThread = null;

    protected BluetoothManager bluetoothManager;
    protected BluetoothAdapter bluetoothAdapter;
    protected String bluetoothDeviceAddress;
    public BluetoothGatt bluetoothGatt;

    protected static byte[] txData;
    protected static int bytesToSend;
    protected static int bytesSent;
    protected static int connecting_duration = 0;
    protected static String rxString = "";
    protected static boolean btIsTransmitting = Boolean.FALSE;
    public static String rxStringRawCommunicationQueue = "";

    public static List<BluetoothRX> rxHandlers = new ArrayList<>();
    public static List<GattAttributesBase> gattHandlers = new ArrayList<>();
    public static UUID txUUID = UUID.fromString(GattAttributes.CHAR_TX_BUF);
    public static UUID rtUUID = UUID.fromString(GattAttributes.CHAR_RT_SER);

    // Message Queue Support
    public static ConcurrentLinkedQueue<BTEvent> messageQueue = new ConcurrentLinkedQueue<>();
    public static boolean recurringEventsEnabled = true;
    public static List<BTRecurringEvent> btHandler = Collections.synchronizedList(new ArrayList<BTRecurringEvent>());
    public static List<DeviceFilter> devicesFilters = new ArrayList<>();

    protected int connectionState = STATE_DISCONNECTED;
    public volatile Boolean bleThreadEnabled = Boolean.TRUE;

    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    public boolean isConnectingAuto = false;
    public boolean discoveredServices = false;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, make sure that BluetoothGatt.close() is called
        // such that resources are cleaned up properly.
        close();
        return super.onUnbind(intent);
    }

    protected final IBinder binder = new LocalBinder();

    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    protected final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String intentAction;
            try {
                Log.i(TAG, String.format("Connection state changed. %d", newState));
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    intentAction = ACTION_GATT_CONNECTED;
                    connectionState = STATE_CONNECTED;
                    rx_lrf_data_dump = Boolean.FALSE;

                    broadcastUpdate(intentAction);

                    handleGattServices(getSupportedGattServices());
                    Log.i(TAG, "Connected to device... discovering services... [1]");
                    Utilities.sleep(1000);

                    if (bluetoothGatt == null) {
                        broadcastUpdate(ACTION_BT_ERROR);
                    } else {
                        boolean success_rc = bluetoothGatt.discoverServices();
                        Log.i(TAG, "--- Service Discovery --- " + success_rc);
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    BLE_PACKET_SIZE = STD_PACKET_SIZE;

                    intentAction = ACTION_GATT_DISCONNECTED;
                    connectionState = STATE_DISCONNECTED;
                    Log.i(TAG, "Disconnected from device...");
                    btConnected = Boolean.FALSE;
                    rx_lrf_data_dump = Boolean.FALSE;
                    broadcastUpdate(intentAction);
                } else {
                    Log.i(TAG, "onConnectionStateChange: No state change detected");
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);

                // Loop through device's services
                handleGattServices(getSupportedGattServices());
                Log.w(TAG, "onServicesDiscovered received: (Success) " + status);
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(characteristic);
            }
        }

        @Override
        public void onMtuChanged (BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BLE_PACKET_SIZE = mtu;
            } else {
                BLE_PACKET_SIZE = STD_PACKET_SIZE;
            }

            Log.i(TAG, "MTU Changed: " + mtu);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            broadcastUpdate(characteristic);
        }

        @Override
        public void onCharacteristicWrite (BluetoothGatt gatt,
                                           BluetoothGattCharacteristic characteristic,
                                           int status) {
            if (bytesSent < bytesToSend) {
                int BLE_PACKET_SIZE_WRITE;
                if (((bytesSent - bytesToSend) >= BLE_PACKET_SIZE)) {
                    BLE_PACKET_SIZE_WRITE = BLE_PACKET_SIZE;
                } else {
                    BLE_PACKET_SIZE_WRITE = bytesToSend - bytesSent;
                }

                byte[] packet_data = new byte[BLE_PACKET_SIZE_WRITE];

                packet_data = Arrays.copyOfRange(txData, bytesSent, bytesSent + packet_data.length);

                writeBleCharacteristic(packet_data);
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt,
                                             int status) {
            Log.i(TAG, "Reliable Write Called...");
        }
    };

    private void readCharacteristicDataAvailable(BluetoothGattCharacteristic characteristic) {
        String rx_uuid_string = GattAttributes.UUID_CHAR_RX_BUF.toString();

        if (characteristic == null)
            return;
        String uuid = characteristic.getUuid().toString();

        if (uuid.equals(rx_uuid_string)) {
            byte[] rx_data = characteristic.getValue();

            if (isRegisterCommand) {
                isRegisterCommandSuccessful = Boolean.FALSE;
                multi_link_byte = 0;
                prependByte = null;

                // Byte 12 holds the status, byte 13 the multi-link handle.
                if ((rx_data.length >= 14) && rx_data[1] == 1) {
                    byte status_response = rx_data[12];

                    if (status_response != 0) {
                        Log.w(TAG, "Register Command status not success (0x00), instead was: " + status_response);
                        isRegisterCommand = Boolean.FALSE;
                        return;
                    }

                    multi_link_byte = rx_data[13];
                    prependByte = multi_link_byte;
                    isRegisterCommandSuccessful = Boolean.TRUE;
                    isRegisterCommand = Boolean.FALSE;
                    return;
                } else {
                    Log.w(TAG, "Invalid Register Command response");
                    isRegisterCommand = Boolean.FALSE;
                    return;
                }
            }

            if (activeDevice == null) {
                return;
            }

            GattAttributesBase gattAttri = activeDevice.gatt;

            boolean processed = false;
            byte[] rxBytes = characteristic.getValue();
            BluetoothRX handler = gattAttri.GetHandler();
            if (handler != null) {
                processed = handler.handleRX(rxBytes);
            }

            if (!processed && !isPairing && rxHandlers.size() > 0) {
                for (BluetoothRX h : rxHandlers) {
                    if (h.handleRX(rxBytes)) {
                        break;
                    }
                }
            }
        }
    }

    protected void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    public static boolean sendMessage(final String key, final String message) {
        return sendMessage(key, message, true);
    }

    public static boolean sendMessage(final String key, final String text, final boolean automaticallyAppendChecksum) {
        return sendMessage(new BTEvent(key) {
            @Override
            public void run() {
                String localMessage = text;

                if (automaticallyAppendChecksum) {
                    localMessage = appendCheckSum(text);
                }

                BluetoothLeService.mBluetoothLeService.serialSendMessage(localMessage);
            }
        });
    }

    public static boolean sendMessage(final String key, final byte[] bytes) {
        return sendMessage(new BTEvent(key) {
            @Override
            public void run() {
                BluetoothLeService.mBluetoothLeService.serialSendMessage(bytes);
            }
        });
    }

    public static boolean sendMessage(BTEvent event) {
        for (BTEvent t : messageQueue) {
            if (t.key == event.key) {
                return Boolean.FALSE;
            }
        }

        messageQueue.add(event);
        return Boolean.TRUE;
    }

    public static boolean sendMessage(final BTEvent event, int delay) {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendMessage(event);
            }
        }, delay);

        return Boolean.TRUE;
    }

    @Deprecated
    public static void registerBTHandler(final BTRecurringEvent recurringEvent) {
        registerRecurringEvent(recurringEvent);
    }

    public static void unregisterBTHandler(final BTRecurringEvent recurringEvent) {
        unregisterRecurringEvent(recurringEvent);
    }

    public static void registerRecurringEvent(final BTRecurringEvent recurringEvent) {
        unregisterRecurringEvent(recurringEvent);
        btHandler.add(recurringEvent);
    }

    public static void unregisterRecurringEvent(BTRecurringEvent recurringEvent) {
        for (BTRecurringEvent b : btHandler) {
            if (b.key == recurringEvent.key) {
                btHandler.remove(b);
                break;
            }
        }
    }

    protected void broadcastUpdate(final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(ACTION_DATA_AVAILABLE);

        if (characteristic == null)
            return;
        String uuid = characteristic.getUuid().toString();
        GattAttributesBase gattAttri_thi = activeDevice.gatt;

        boolean processed = true; // Start with this at true, we'll set to false if not.
        if (gattAttri_thi != null) {
            if (gattAttri_thi.IsValidRX(uuid)) {
                byte[] data = characteristic.getValue();
                boolean local_processed = false;
                BluetoothRX handler = gattAttri_thi.GetHandler();

                if (handler != null) {
                    local_processed = handler.handleRX(data);
                }

                if (!local_processed && !isPairing && rxHandlers.size() > 0) {
                    for (BluetoothRX h : rxHandlers) {
                        if (h.handleRX(data)) {
                            if (isSpeedtrackerConnected) {
                                new Intent("Speedtracker_RX_HANDLED");
                            }
                            break;
                        }
                    }
                }
            } else {
                gattAttri_thi.handleCustomRX(characteristic);
                processed = false;
            }
        } else {
            processed = false;
            for (GattAttributesBase gattAttri : gattHandlers) {
                if (gattAttri.IsValidRX(uuid)) {
                    byte[] data = characteristic.getValue();
                    boolean local_processed = false;
                    BluetoothRX handler = gattAttri.GetHandler();

                    if (handler != null) {
                        local_processed = handler.handleRX(data);
                    }

                    if (!local_processed && rxHandlers.size() > 0) {
                        for (BluetoothRX h : rxHandlers) {
                            if (h.handleRX(data)) {
                                if (isSpeedtrackerConnected) {
                                    new Intent("Speedtracker_RX_HANDLED");
                                }
                                break;
                            }
                        }
                    }

                    processed = true;
                }
            }
        }

        if (!processed) {
            intent.putExtra(EXTRA_DATA, "D,----");
            sendBroadcast(intent);
        }
    }

    public boolean handleGattServices(List<BluetoothGattService> gattServices) {
        if (isPairingGarmin) {
            return handleGattServicesGarmin(gattServices);
        }
        boolean STDGATT = Boolean.FALSE;
        GattAttributesBase gattAttri_active_handler = null;

        try {
            if (gattServices == null) {
                Log.i("BLE", "gattServices was null");
                return Boolean.FALSE;
            }

            Log.i("BLE", String.format("Handle gatt services %d", gattServices.size()));

            for (BluetoothGattService gattService : gattServices) {
                List<BluetoothGattCharacteristic> gattCharacteristics =
                        gattService.getCharacteristics();
                Log.i("BLE", String.format("Handle gatt characteristics %d", gattCharacteristics.size()));

                // Loops through available Characteristics
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    Log.d("BLE", "Discovered UUID: " + gattCharacteristic.getUuid().toString());

                    if (activeDevice != null && activeDevice.gatt != null) {
                        if (activeDevice.gatt.IsValidRX(gattCharacteristic.getUuid().toString())) {
                            BluetoothGattCharacteristic rxCharacteristic = gattService
                                    .getCharacteristic(gattCharacteristic.getUuid());

                            mBluetoothLeService.setCharacteristicNotification(rxCharacteristic, Boolean.TRUE);
                            Log.d("BLE", "Rx characteristic discovered... " + gattCharacteristic.getUuid().toString());

                            continue;
                        }

                        if (activeDevice.gatt.IsValidTX(gattCharacteristic.getUuid().toString())) {
                            gattAttri_active_handler = activeDevice.gatt;
                            btIsConnecting = Boolean.TRUE;
                            discoveredServices = Boolean.TRUE;
                            Log.d("BLE", "Tx characteristic discovered, device connected... " + gattCharacteristic.getUuid().toString());

                            STDGATT = Boolean.TRUE;
                            continue;
                        }

                        activeDevice.gatt.handleCharacteristic(gattCharacteristic);

                    } else {
                        for (GattAttributesBase gattAttri : gattHandlers) {

                            if (gattAttri.IsValidRX(gattCharacteristic.getUuid().toString())) {
                                BluetoothGattCharacteristic rxCharacteristic = gattService
                                        .getCharacteristic(gattCharacteristic.getUuid());
                                mBluetoothLeService.setCharacteristicNotification(rxCharacteristic, Boolean.TRUE);
                                Log.d("BLE", "Rx characteristic discovered...");

                                continue;
                            }

                            if (gattAttri.IsValidTX(gattCharacteristic.getUuid().toString())) {
                                btIsConnecting = Boolean.TRUE;
                                discoveredServices = Boolean.TRUE;
                                Log.d("BLE", "Tx characteristic discovered, device connected...");

                                STDGATT = Boolean.TRUE;
                                gattAttri_active_handler = gattAttri;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (STDGATT) {
            gattAttri_active_handler.Activate(bluetoothGatt);
            ready = Boolean.TRUE;
            broadcastUpdate(ACTION_BT_CONNECTED);
        }

        return STDGATT;
    }

    // CallBack Function for Garmin devices.
    private final BluetoothGattCallback mGattCallbackGarmin = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String intentAction;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                boolean success_rc = bluetoothGatt.discoverServices();
                btConnected = Boolean.TRUE;
                handleGattServices(getSupportedGattServices());
                Log.i(TAG, "--- Service Discovery --- " + success_rc);
                intentAction = ACTION_GATT_CONNECTED;
                broadcastUpdate(intentAction);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                intentAction = ACTION_GATT_DISCONNECTED;
                btConnected = Boolean.FALSE;
                Log.i(TAG, "Disconnected from device...");
                broadcastUpdate(intentAction);
            } else {
                Log.i(TAG, "onConnectionStateChange: No state change detected");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handleGattServices(getSupportedGattServices());
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                readCharacteristicDataAvailable(characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            readCharacteristicDataAvailable(characteristic);
        }

        @Override
        public void onCharacteristicWrite (BluetoothGatt gatt,
                                           BluetoothGattCharacteristic characteristic,
                                           int status) {
            if (bytesSent < bytesToSend) {
                int BLE_PACKET_SIZE_WRITE;
                if (((bytesSent - bytesToSend) >= BLE_PACKET_SIZE)) {
                    BLE_PACKET_SIZE_WRITE = BLE_PACKET_SIZE;
                } else {
                    BLE_PACKET_SIZE_WRITE = bytesToSend - bytesSent;
                }

                byte[] packet_data = new byte[BLE_PACKET_SIZE_WRITE];

                packet_data = Arrays.copyOfRange(txData, bytesSent, bytesSent + packet_data.length);

                writeBleCharacteristic(packet_data);
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt,
                                             int status) {
            Log.i(TAG, "Reliable Write Called...");
        }
    };

    public boolean handleGattServicesGarmin(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return false;

        // Hook up to Garmin Listener, reset Pairs, init garmin.
        if (activeDevice != null) {
            activeDevice.gatt.Activate(bluetoothGatt);
        }

        GattAttributes.multiLinkGattPairMap = new HashMap<>();

        GattAttributesBase gattAttri_active_handler = null;

        for (BluetoothGattService gattService : gattServices) {
            if (!gattService.getUuid().toString().equalsIgnoreCase(GattAttributes.GARMIN_UUID_CHAR_RT_SER.toString())) continue;

            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                String uuid = gattCharacteristic.getUuid().toString().toUpperCase();
                if (!uuid.startsWith("6A4E28")) continue;
                Log.d(TAG, "Discovered UUID: " + uuid);

                String pairIndex = Character.toString(uuid.charAt(7));
                String characteristicType = Character.toString(uuid.charAt(6));

                GattAttributes.MultiLinkGattPair pair = GattAttributes.multiLinkGattPairMap.get(pairIndex);
                if (pair == null) pair = new GattAttributes.MultiLinkGattPair();

                if ("1".equals(characteristicType)) {
                    pair.notifyCharacteristic = gattCharacteristic;
                } else if ("2".equals(characteristicType)) {
                    pair.writeCharacteristic = gattCharacteristic;
                } else {
                    Log.d(TAG, "Ignoring " + uuid);
                    continue;
                }

                GattAttributes.multiLinkGattPairMap.put(pairIndex, pair);

                for (GattAttributesBase gattAttri : gattHandlers) {
                    if (gattAttri.IsValidRX(gattCharacteristic.getUuid().toString())) {
                        BluetoothGattCharacteristic rxCharacteristic = gattService
                                .getCharacteristic(gattCharacteristic.getUuid());
                        mBluetoothLeService.setCharacteristicNotification(rxCharacteristic, Boolean.TRUE);
                        Log.d("BLE", "Rx characteristic discovered...");

                        continue;
                    }

                    if (gattAttri.IsValidTX(gattCharacteristic.getUuid().toString())) {
                        btIsConnecting = Boolean.TRUE;
                        discoveredServices = Boolean.TRUE;
                        Log.d("BLE", "Tx characteristic discovered, device connected...");
                        gattAttri_active_handler = gattAttri;
                    }
                }
            }
        }

        if (gattAttri_active_handler != null) {
            gattAttri_active_handler.Activate(bluetoothGatt);
        }

        if (!GattAttributes.multiLinkGattPairMap.isEmpty()) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    connectMultiLinkService();
                }
            });
            thread.start();

            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    public boolean initialize() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return Boolean.FALSE;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    public void runConnectThread() {
        if(!rangefinder_connect_thread_running) {
            rangefinder_connect_thread_running = Boolean.TRUE;
            bleThreadEnabled = Boolean.TRUE;
            bleThread = new Thread(() -> {
                try {
                    while (bleThreadEnabled) {
                        try {
                            if (rangefinderAddress != null && !rangefinderAddress.isEmpty()) {
                                if (connectionState == STATE_CONNECTING) {
                                    connecting_duration++;
                                    Thread.sleep(1000);
                                }

                                if ((!isCompatableGarminDevice(rangefinderName) && isConnected()) || isConnecting() || (connectionState != STATE_DISCONNECTED && connecting_duration <= 5)) {
                                    if (isConnected()) {
                                        if (!discoveredServices && bluetoothGatt != null && !isCompatableGarminDevice(rangefinderName)) {
                                            boolean success_rc = bluetoothGatt.discoverServices();
                                            Log.i(TAG, "--- Retry Service Discovery --- " + success_rc);
                                        }

                                        while (messageQueue.size() > 0) {
                                            BTEvent event = messageQueue.poll();
                                            if (event != null) {
                                                try {
                                                    event.process();
                                                    Utilities.sleep(100);
                                                } catch (Exception ignored) {
                                                }
                                            }
                                        }

                                        if (recurringEventsEnabled && btHandler.size() > 0) {
                                            for (BTRecurringEvent btEvent : new ArrayList<>(btHandler)) {
                                                boolean didRun = false;

                                                try {
                                                    didRun = btEvent.process();

                                                    if (didRun) {
                                                        Utilities.sleep(100);
                                                    }
                                                } catch (Exception ignored) {
                                                }
                                            }
                                        }
                                    } else if (connectionState == STATE_CONNECTED) {
                                        connectionState = STATE_DISCONNECTED;
                                    } else {
                                        Utilities.sleep(500);
                                    }

                                    Utilities.sleep(500);
                                } else {
                                    if (connecting_duration % 5 == 0 && !discoveredServices && bluetoothGatt != null && !isPairingGarmin) {
                                        boolean success_rc = bluetoothGatt.discoverServices();
                                        Log.i(TAG, "--- Retry Service Discovery --- " + success_rc);
                                    }

                                    if (connecting_duration > 10) {
                                        mBluetoothLeService.disconnect();

                                        Utilities.sleep(500);
                                    }

                                    if (!isCompatableGarminDevice(rangefinderName) || connectionState != STATE_CONNECTING) {
                                        if (mBluetoothLeService != null && !rangefinderAddress.equals("null") && !rangefinderAddress.equals(".")) {
                                            Log.d("BLEThread", "Attempting a connection to the rangefinder.... BTAddress: " + "\"" + rangefinderAddress + "\"");
                                            mBluetoothLeService.connect(rangefinderAddress);
                                        }
                                    }

                                    Utilities.sleep(2000);
                                }
                            } else {
                                if ((activeBTDevice == null || activeBTDevice.name == null || !activeBTDevice.name.equalsIgnoreCase("b-seeker")) && !isPairing) {
                                    close();

                                    Utilities.sleep(1000);
                                }
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                            Utilities.sleep(500);
                        }
                    }
                } finally {
                    Log.i("BLE", "BLE Thread stopped");
                    rangefinder_connect_thread_running = Boolean.FALSE;
                }
            });

            bleThread.start();
        }
    }

    public boolean isConnected() {
        return isConnected(rangefinderAddress);
    }

    public boolean isReady() {
        try {
            return ready && isConnected();
        } catch (Exception ignored) {
        }

        return Boolean.FALSE;
    }

    public String getConnectedDeviceName() {
        BluetoothDevice device = getBluetoothDevice(bluetoothDeviceAddress);
        if (device == null) return "";

        if (device.getName() != null) {
            return device.getName().replaceAll("[\\u0000]", "");
        } else if (connectedDeviceName != null && !connectedDeviceName.isEmpty()) {
            return connectedDeviceName;
        } else {
            return rangefinderName;
        }
    }

    public BluetoothDevice getBluetoothDevice(String address) {
        if (bluetoothManager == null) return null;
        if (bluetoothAdapter == null) return null;
        if (address == null) return null;

        try {
            return bluetoothAdapter.getRemoteDevice(address);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isConnected(String address) {
        if (bluetoothManager == null) return Boolean.FALSE;
        if (bluetoothAdapter == null) return Boolean.FALSE;
        if (address == null) return Boolean.FALSE;

        try {
            boolean isConnected = Boolean.FALSE;
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

            if (device != null && bluetoothManager != null) {
                if (bluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
                    isConnected = Boolean.TRUE;
                }
            }

            return isConnected;
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    public boolean isConnecting() {
        if (bluetoothManager == null) return Boolean.FALSE;
        if (bluetoothAdapter == null) return Boolean.FALSE;
        if (rangefinderAddress == null) return Boolean.FALSE;

        try {
            boolean isConnecting = Boolean.FALSE;
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(rangefinderAddress);

            if (device != null && bluetoothManager != null) {
                if (bluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTING) {
                    isConnecting = Boolean.TRUE;
                }
            }

            return isConnecting;
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    public int getConnectionState() {
        return connectionState;
    }

    @Deprecated
    public boolean connect(final String address) {
        activeBTDevice = null;
        return connect(rangefinderName, address);
    }

    public boolean connect(BTDevice device) {
        activeBTDevice = device;
        return connect(device.name, activeBTDevice.address);
    }

    public static boolean isCompatableGarminDevice(String connectedDeviceName) {
        return connectedDeviceName != null &&
            !connectedDeviceName.equals("null") &&
            (connectedDeviceName.toLowerCase().contains("tactix") ||
            connectedDeviceName.toLowerCase().contains("foretrex 901") ||
            connectedDeviceName.toLowerCase().contains("instinct 2x") ||
            connectedDeviceName.toLowerCase().contains("descent mk2") ||
            connectedDeviceName.toLowerCase().contains("descent mk3") ||
            connectedDeviceName.toLowerCase().contains("marq commander carbon") ||
            connectedDeviceName.toLowerCase().contains("d2 mach 1 pro") ||
            connectedDeviceName.toLowerCase().contains("gpsmap 67") ||
            connectedDeviceName.toLowerCase().startsWith("xero l60") ||
            connectedDeviceName.toLowerCase().startsWith("gpsmap h1") ||
            connectedDeviceName.toLowerCase().startsWith("etrex touch") ||
            connectedDeviceName.toLowerCase().contains("montana 7") ||
            useNewGarminComms(connectedDeviceName));
    }

    public static boolean useNewGarminComms(String connectedDeviceName) {
        if(connectedDeviceName == null || connectedDeviceName.equals("null")) return Boolean.FALSE;
        else if(connectedDeviceName.toLowerCase().startsWith("instinct 3") && connectedDeviceName.toLowerCase().contains("tac")) return Boolean.TRUE;
        else if(connectedDeviceName.toLowerCase().contains("tactix 8")) return Boolean.TRUE;
        else if(connectedDeviceName.toLowerCase().contains("gpsmap h1")) return Boolean.TRUE;
        else if(connectedDeviceName.toLowerCase().contains("etrex touch")) return Boolean.TRUE;
        else if(connectedDeviceName.toLowerCase().startsWith("d2 mach 2")) return Boolean.TRUE;

        return Boolean.FALSE;
    }

    public boolean connect(String deviceName, final String address) {
        boolean bleThreadSafe = Boolean.FALSE;
        boolean isAutoConnect = Boolean.TRUE;

        if (activeDevice == null) {
            ABDeviceHandler retrievedDeviceHandler = registry.getHandler(deviceName);

            if (retrievedDeviceHandler != null) {
                activeDevice = retrievedDeviceHandler.getType();
                isAutoConnect = activeDevice.useAutoconnect();

                bleThreadSafe = activeDevice.stayConnectedDuringPinProcess();
            }
        }

        if (activeDevice == null) {
            activeDevice = DeviceService.getDeviceType(deviceName, null);
        }

        if (isCompatableGarminDevice(deviceName)) {
            return connectGarminDevice(address);
        }

        if (activeDevice == null) return Boolean.FALSE;

        isPairingGarmin = Boolean.FALSE;
        messageQueue.clear();
        connectedDeviceName = deviceName;

        prependByte = null;
        ready = Boolean.FALSE;

        // Drop any previous connection first.
        if (bluetoothGatt != null && !bleThreadSafe) {
            try {
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
                bluetoothGatt = null;

                Thread.sleep(500);
            } catch (Exception ignored) {
            }
        }

        if (bluetoothAdapter == null) {
            Log.w(TAG, "BluetoothAdapter not initialized (connect)...");
            return Boolean.FALSE;
        }

        if (address == null) {
            Log.w(TAG, "Bluetooth address not specified...");
            return Boolean.FALSE;
        }

        if (isConnected(address)) {
            return Boolean.TRUE;
        }

        if (!bleThreadSafe) {
            close();
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.d(TAG, "Invalid bluetooth device address. Unable to connect.");
            rangefinderAddress = null;
            rangefinderName = null;

            broadcastUpdate(ACTION_GATT_INVALID);
            return Boolean.FALSE;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            bluetoothGatt = device.connectGatt(this, isAutoConnect, mGattCallback,
                                               BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK);
            Log.d("BLE", "Connect: Android Q method...");
        } else {
            bluetoothGatt = device.connectGatt(this, isAutoConnect, mGattCallback,
                                               BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK);
            Log.d("BLE", "Connect: Android O method...");
        }

        // Connectivity handlers
        connecting_duration = 0;
        connectionState = STATE_CONNECTING;
        isConnectingAuto = true;

        bluetoothDeviceAddress = address;

        DeviceData.device_fw_version = "";
        DeviceData.device_sw_version = 0;
        rx_lrf_data_dump = false;

        return Boolean.TRUE;
    }

    public boolean connectGarminDevice(BTDevice device) {
        return connectGarminDevice(device.address);
    }

    public boolean connectGarminDevice(final String address) {
        isRegisterCommandSuccessful = Boolean.FALSE;
        GattAttributes.multiLinkGattPairMap = new HashMap<>();

        if (bluetoothAdapter == null) {
            Log.w(TAG, "BluetoothAdapter not initialized (connect)...");
            return Boolean.FALSE;
        }

        // Drop any previous connection first.
        if (bluetoothGatt != null) {
            close();
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.d(TAG, "Device not found.  Unable to connect.");
            return Boolean.FALSE;
        }

        // Connectivity Handlers
        connecting_duration = 0;
        connectionState = STATE_CONNECTING;
        isConnectingAuto = true;

        bluetoothDeviceAddress = address;

        DeviceData.device_fw_version = "";
        DeviceData.device_sw_version = 0;
        rx_lrf_data_dump = false;
        isPairingGarmin = true;

        bluetoothGatt = device.connectGatt(this, Boolean.TRUE, mGattCallbackGarmin, BluetoothDevice.TRANSPORT_LE);

        return Boolean.TRUE;
    }

    public boolean connectMultiLinkService() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized (set notifications)");
            return Boolean.FALSE;
        }

        // This is needed because the discovery callback calls this asynchronously.
        Log.i("GARMIN", String.format("isRegisteringCommand: %d", isRegisteringCommand? 1: 0));
        while (isRegisteringCommand) {
            Utilities.sleep(200);
        }
        if (isRegisteringCommand || isRegisterCommandSuccessful) return Boolean.FALSE;

        try {
            Log.i("GARMIN", String.format("isRegisteringCommand set to true"));
            isRegisteringCommand = true;
            isRegisterCommand = Boolean.FALSE;

            for (GattAttributes.MultiLinkGattPair pair : GattAttributes.multiLinkGattPairMap.values()) {
                if (bluetoothGatt == null) {
                    Log.w(TAG, "gatt null somehow?");
                    return Boolean.FALSE;
                }

                if (pair.notifyCharacteristic == null) {
                    continue;
                }

                List<BluetoothGattDescriptor> descriptors = pair.notifyCharacteristic.getDescriptors();
                if (descriptors.isEmpty()) {
                    return Boolean.FALSE;
                }

                for (GattAttributesBase gattAttri : gattHandlers) {
                    if (gattAttri.IsValidTX(pair.notifyCharacteristic.getUuid().toString())) {
                        btIsConnecting = Boolean.TRUE;
                        if (pair.notifyCharacteristic != null) {
                            // We need to reassign the RX uuid to be the one discovered (notify/indicate)
                            gattAttri.SetRXUUID(pair.notifyCharacteristic.getUuid());
                            GattAttributes.UUID_CHAR_RX_BUF = pair.notifyCharacteristic.getUuid();
                        }
                        if (pair.writeCharacteristic != null) {
                            gattAttri.SetTXUUID(pair.writeCharacteristic.getUuid());
                        }
                        gattAttri.Activate(bluetoothGatt);
                    }
                }

                boolean notifyCharacteristic = bluetoothGatt.setCharacteristicNotification(pair.notifyCharacteristic, Boolean.TRUE);
                BluetoothGattDescriptor descriptor = descriptors.get(0);
                boolean writeDescriptorResult = notifyCharacteristic & descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                if (bluetoothGatt.writeDescriptor(descriptor) & writeDescriptorResult) {
                    sendMessage(new BTEvent(":GRC") {
                        @Override
                        public void run() {
                            isRegisterCommand = Boolean.TRUE;
                            mBluetoothLeService.serialSendMessage(REGISTER_COMMAND);
                        }
                    });

                    int attempts = 0;
                    while (!isRegisterCommandSuccessful && attempts < 10) {
                        Utilities.sleep(500);
                        attempts++;
                    }

                    if (isRegisterCommandSuccessful) {
                        Log.i(TAG, "Registered with Notify Characteristic: " + pair.notifyCharacteristic.getUuid().toString());
                        Log.i(TAG, "Registered with Write Characteristic: " + pair.notifyCharacteristic.getUuid().toString());
                        isPairingGarmin = Boolean.FALSE;
                        connectionState = STATE_CONNECTED;
                        rx_lrf_data_dump = Boolean.FALSE;

                        broadcastUpdate(ACTION_GATT_CONNECTED);

                        handleGattServices(getSupportedGattServices());
                        Log.i(TAG, "Connected to device... discovering services... [2]");


                        broadcastUpdate("GARMIN_CONNECTED");

                        broadcastUpdate(ACTION_BT_CONNECTED);
                        return Boolean.TRUE;
                    }

                    isRegisterCommand = Boolean.FALSE;

                    sendMessage(new BTEvent(":GI") {
                        @Override
                        public void run() {
                            isRegisterCommand = Boolean.TRUE;
                            DeviceData.ack_received = Boolean.FALSE;
                            String command_string = BluetoothLeService.appendCheckSum(":GI");
                            mBluetoothLeService.serialSendMessage(command_string);

                            Log.i(TAG, "waiting for ack");
                            BluetoothLeService.this.waitForAck();
                            if(DeviceData.ack_received) {
                                Log.i(TAG, "received for ack");
                                isPairingGarmin = Boolean.FALSE;
                                BluetoothLeService.this.connectionState = STATE_CONNECTED;
                                rx_lrf_data_dump = Boolean.FALSE;

                                BluetoothLeService.this.broadcastUpdate(ACTION_GATT_CONNECTED);

                                BluetoothLeService.this.handleGattServices(BluetoothLeService.this.getSupportedGattServices());
                                Log.i(TAG, "Connected to device... discovering services... [3]");

                                BluetoothLeService.this.broadcastUpdate("GARMIN_CONNECTED");
                            }
                        }
                    });
                }
            }
        } finally {
            isRegisteringCommand = Boolean.FALSE;
            Log.i("GARMIN", String.format("isRegisteringCommand set to false"));
        }

        return Boolean.FALSE;
    }

    public void startPairing(final String rangefinderName) {
        sendMessage(new BTEvent("PAIRING") {
            @Override
            public void run() {
                mBluetoothLeService.sendDataDump(rangefinderName);
                mBluetoothLeService.sendRangefinderPinCode(rangefinderName);
            }
        });
    }

    public void disconnect() {
        prependByte = null;
        ready = Boolean.FALSE;
        isConnectingAuto = false;
        rx_lrf_data_dump = Boolean.FALSE;

        if (btConnected) {
            Utilities.sleep(500);
        }

        if (btConnected) {
            if (bluetoothAdapter == null || bluetoothGatt == null) {
                Log.w(TAG, "BluetoothAdapter not initialized (disconnect)");
                return;
            }

            if (activeDevice != null) {
                activeDevice.handleDisconnect();
            }

            if (bluetoothAdapter == null || bluetoothGatt == null) {
                Log.w(TAG, "BluetoothAdapter not initialized (disconnect)");
                return;
            }

            bluetoothAdapter.cancelDiscovery();
            bluetoothGatt.disconnect();
        }

        discoveredServices = Boolean.FALSE;

        close();
    }

    public void close() {
        try {
            if (bluetoothGatt == null) {
                return;
            }

            messageQueue.clear();
            btHandler.clear();
            bluetoothGatt.close();
            bluetoothGatt = null;

            isConnectingAuto = false;
            Log.d("BLE", "BT Connection Closed...");

            btConnected = Boolean.FALSE;
            btIsConnecting = Boolean.FALSE;
            connectionState = STATE_DISCONNECTED;
            pairing_rangefinder_is_connected = Boolean.FALSE;
            rangefinder_is_unlocked = Boolean.FALSE;
        } catch (Exception ignored) {
        }
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized (set notifications)");
            return;
        }
        if (characteristic == null) {
            Log.w(TAG, "Null characteristic found");
            return;
        }

        try {
            if (activeDevice != null && activeDevice.gatt != null && activeDevice.gatt.IsValidRX(characteristic.getUuid().toString())) {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(activeDevice.gatt.GetCharacteristicConfig()));

                if (descriptor != null) {
                    if (activeDevice.gatt.usesIndication()) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    } else {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    }

                    bluetoothGatt.writeDescriptor(descriptor);
                } else {
                    Log.i("BLE", "Bluetooth Descriptor was null");
                }
            }

            for (GattAttributesBase gattAttri : gattHandlers) {
                if (gattAttri.IsValidRX(characteristic.getUuid().toString())) {
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(gattAttri.GetCharacteristicConfig()));

                    if (descriptor != null) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        bluetoothGatt.writeDescriptor(descriptor);
                    } else {
                        Log.i("BLE", "Bluetooth Descriptor was null");
                    }
                }
            }
        } catch (NullPointerException exception) {
            exception.printStackTrace();
        }

        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        if (bluetoothGatt == null) {
            return null;
        }

        return bluetoothGatt.getServices();
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        bluetoothGatt.readCharacteristic(characteristic);
    }

    public void writeBleCharacteristic(final byte[] data) {
        writeBleCharacteristic(data, prependByte, rtUUID);
    }

    public void writeBleCharacteristic(final byte[] data, final Byte prepend) {
        writeBleCharacteristic(data, prepend, rtUUID);
    }

    public void writeBleCharacteristic(final byte[] data, UUID uuid) {
        writeBleCharacteristic(data, prependByte, uuid);
    }

    public void writeBleCharacteristic(final byte[] data, final Byte uuid_prepend, UUID uuid) {
        int len_uuid = uuid_prepend != null? 1: 0;

        int max_len = Math.min(data.length, BLE_PACKET_SIZE - len_uuid);
        byte[] new_data = new byte[len_uuid + max_len];

        if(uuid_prepend != null) {
            new_data[0] = uuid_prepend;
            System.arraycopy(data, 0, new_data, 1, max_len);
        } else {
            new_data = Arrays.copyOfRange(data, 0, max_len);
        }

        final BluetoothGattCharacteristic characteristic;
        try {
            BluetoothGattService service = bluetoothGatt.getService(uuid);
            if (service == null) {
                Log.w(TAG, "Tx service not found!");
                disconnect();
                close();
                return;
            }

            characteristic = service.getCharacteristic(txUUID);
            if (characteristic == null) {
                Log.d(TAG, "Tx characteristic not found!");
                return;
            }

            bytesSent += (new_data.length - len_uuid);

            characteristic.setValue(new_data);
            bluetoothGatt.writeCharacteristic(characteristic);
            String temp = "";
            for (int i = 0; i < new_data.length; i++) {
                temp += Convert.bytesToHex(new byte[]{new_data[i]}) + " ";
            }

            if (bytesSent >= bytesToSend) {
                btIsTransmitting = Boolean.FALSE;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Used for standard serial communications
     * @param message   String of data to send
     */
    public void serialSendMessage(final String message) {
        serialSendMessage(message.getBytes());
    }

    /**
     * Used for standard serial communications
     * @param message   String of data to send
     * @param prepend   Byte to prepend to the the data
     */
    public void serialSendMessage(final String message, byte prepend) {
        serialSendMessage(message.getBytes(), prepend, Boolean.TRUE, Boolean.FALSE);
    }

    /**
     * Used for standard serial communications, this will send the prepend byte first then
     * the standard message data.
     * @param message   Byte data to send
     */
    public void serialSendMessage(final byte[] message) {
        serialSendMessage(message, Boolean.TRUE);
    }

    public void serialSendMessageWithWaitForAck(final byte[] message) {
        serialSendMessage(message, prependByte, Boolean.TRUE, Boolean.TRUE);
    }

    /**
     * Used for standard serial communications, this will send the prepend byte first then
     * the standard message data.
     * @param message       Byte data to send
     * @param log_message   Boolean for logging message
     */
    public void serialSendMessage(final byte[] message, final boolean log_message) {
        serialSendMessage(message, prependByte, log_message, Boolean.FALSE);
    }

    /**
     * Used for standard serial communications, this will send the prepend byte first then
     * the standard message data.
     * @param message       Byte data to send
     * @param prepend       Byte to prepend to the the data
     * @param log_message   Boolean for logging message
     * @param waitForAck    Whether to wait for the device to acknowledge
     */
    public void serialSendMessage(final byte[] message, final Byte prepend, final boolean log_message, boolean waitForAck) {
        if (btIsTransmitting) return;

        String messageString = new String(message, StandardCharsets.UTF_8);

        if (log_message) {
            if (Thread.currentThread() != BluetoothLeService.bleThread) {
                Log.w("TAG", "!!! MESSAGE SENT FROM NON-BLE THREAD !!!");
            }

            Log.d("BLE", "TX: " + messageString);
        }

        txData = message;
        bytesSent = 0;
        bytesToSend = txData.length;

        if (waitForAck) {
            DeviceData.ack_received = false;
        }

        writeBleCharacteristic(txData, prepend);

        if (waitForAck) {
            waitForAck();
        }
    }

    public void sendRangefinderPinCode(String customRangefinderName) {
        pin_code = new SecureRandom().nextInt(89) + 10;

        int pair_retry_cnt = 0;
        DeviceData.ack_received = false;

        while (!DeviceData.ack_received) {
            sendUnlock(customRangefinderName);
            String command_string = appendCheckSum(String.format(new Locale("en"), ":PN,%d", pin_code));

            int count = 0;
            while (DeviceData.deviceID.replace("-", "").isEmpty()) {
                Utilities.sleep(100);
                if (count++ > 10) {
                    break;
                }
            }

            serialSendMessage(command_string.getBytes());
            waitForAck();

            if (pair_retry_cnt++ > 5) break;
        }

        broadcastUpdate(ACTION_PIN_SENT);
    }

    public void sendDataDump() {
        sendDataDump(Boolean.TRUE);
    }

    public void sendDataDump(boolean receive_reply) {
        if (isSpeedtrackerConnected) {
            return;
        }

        sendDataDump(rangefinderName, receive_reply);
    }

    public void sendDataDump(String customRangefinderName) {
        sendDataDump(customRangefinderName, Boolean.TRUE);
    }

    public void sendDataDump(String customRangefinderName, boolean receive_reply) {
        if(customRangefinderName == null || customRangefinderName.equals("")) { return; }
        sendUnlock(customRangefinderName);

        String command_string = appendCheckSum(":DD");
        DeviceData.ack_received = false;

        serialSendMessage(command_string.getBytes());

        if (receive_reply) {
            waitForAck();
        }
    }

    public void sendUnlock(final String deviceName) {
        DeviceData.ack_received = false;

        Log.d("UNLOCK", "Device: " + deviceName);

        String command_string = appendCheckSum(String.format(new Locale("en"), ":DU,%d", createUnlockCode(getConnectedDeviceName())));
        serialSendMessage(command_string.getBytes());
        if (activeDevice != null) {
            waitForAck(activeDevice.getUnlockWaitTime());
        } else {
            waitForAck();
        }
    }

    public void sendGetSensors() {
        sendMessage(new BTEvent(":GS") {
            @Override
            public void run() {
                String serial_get_sensors = BluetoothLeService.appendCheckSum(":GS");
                BluetoothLeService.this.serialSendMessage(serial_get_sensors.getBytes());
                BluetoothLeService.this.waitForAck();
            }
        });
    }

    public void sendGotoBootloader() {
        DeviceData.ack_received = false;
        serialSendMessage(":GB\r".getBytes());
        waitForAck();
    }

    public void sendCustomCommand(String command) {
        sendCustomCommand(command, Boolean.TRUE);
    }

    public void sendCustomCommand(String command, boolean append_checksum) {
        sendCustomCommand(command, append_checksum, Boolean.TRUE);
    }

    public void sendCustomCommand(String command, boolean append_checksum, boolean expect_response) {
        if (expect_response) {
            DeviceData.ack_received = false;
        }

        String command_string;
        if (append_checksum) {
            command_string = appendCheckSum(command);
        } else {
            command_string = command;
        }

        serialSendMessage(command_string.getBytes());


        if (expect_response) {
            waitForAck();
        }
    }

    public void syncApplicationData(GunProfile profile) {
        String underlying_form;
        String df_str;

        if (profile.dc == 0) {
            underlying_form = String.format(new Locale("en"), "%1.3f", profile.bc);
            df_str = "00000";
        } else if (profile.dc == 1) {
            underlying_form = String.format(new Locale("en"), "%1.3f", profile.bc);
            df_str = "00001";
        } else if (profile.dc >= 2 && profile.dc <= 9) {
            underlying_form = String.format(new Locale("en"), "%1.3f", 1.0);
            df_str = String.format(new Locale("en"), "%05d", profile.dc);
        } else {
            underlying_form = String.format(new Locale("en"), "%3.3f", 1.0);
            df_str = "00010";
        }

        String command = appendCheckSum(String.format(new Locale("en"),
                ":BP,%s,%s,%05.0f,%.3f,%.3f,%05.0f,%05.0f,%.3f,%+.2f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%05d,%+05.1f,%+05.1f,%.3f,%.3f,%.2f,%.2f,%.2f,%.2f,%.2f,%.2f,%.2f,%.0f",
                underlying_form,
                df_str,
                profile.bw,
                profile.bd,
                profile.bl,
                profile.mv,
                profile.zr,
                profile.shi,
                profile.bt,
                profile.vl[0],
                profile.dsf[0],
                profile.vl[1],
                profile.dsf[1],
                profile.vl[2],
                profile.dsf[2],
                profile.vl[3],
                profile.dsf[3],
                profile.vl[4],
                profile.dsf[4],
                profile.vl[5],
                profile.dsf[5],
                DeviceData.scope_units,
                -profile.zh,
                profile.zo,
                profile.ssfV,
                profile.ssfH,
                Preferences.temperature,
                Preferences.pressure,
                Preferences.humidity,
                Preferences.ws,
                Preferences.wd,
                Preferences.azimuth,
                Preferences.latitude,
                Preferences.targetSpeed));

        DeviceData.ack_received = false;
        serialSendMessage(command.getBytes());
        waitForAck();

        if (profile.dc >= 10) {
            command = appendCheckSum(String.format(new Locale("en"),
                    ":BC,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f",
                    profile.DC[0][1],
                    profile.DC[1][1],
                    profile.DC[2][1],
                    profile.DC[3][1],
                    profile.DC[4][1],
                    profile.DC[5][1],
                    profile.DC[6][1],
                    profile.DC[7][1],
                    profile.DC[8][1],
                    profile.DC[9][1],
                    profile.DC[10][1],
                    profile.DC[11][1],
                    profile.DC[12][1],
                    profile.DC[13][1],
                    profile.DC[14][1],
                    profile.DC[15][1],
                    profile.DC[16][1],
                    profile.DC[17][1],
                    profile.DC[18][1],
                    profile.DC[19][1],
                    profile.DC[20][1],
                    profile.DC[21][1],
                    profile.DC[22][1],
                    profile.DC[23][1],
                    profile.DC[24][1],
                    profile.DC[25][1],
                    profile.DC[26][1],
                    profile.DC[27][1],
                    profile.DC[28][1],
                    profile.DC[29][1],
                    profile.DC[30][1],
                    profile.DC[31][1]));

            DeviceData.ack_received = false;
            serialSendMessage(command.getBytes());
            waitForAck();
        }
    }

    public void sendEnvironment(Environment env, boolean syncRTC, boolean syncLatitude, boolean useManualRange) {
        String command = appendCheckSum(String.format(new Locale("en"),":AE,%.2f,%.2f,%.0f,%.1f,%.1f,%.0f,%d,%d,%d",
                env.temperature,
                env.pressure,
                env.humidity,
                env.windspeed,
                env.windspeed2,
                env.winddirection,
                syncRTC ? 1 : 0,
                syncLatitude ? 1 : 0,
                useManualRange ? 1 : 0));

        DeviceData.ack_received = false;
        serialSendMessageWithWaitForAck(command.getBytes());
    }

    public void sendLatitude(double latitude) {
        String command = appendCheckSum(String.format(new Locale("en"), ":AL,%.2f", latitude));
        serialSendMessage(command.getBytes());
    }

    /**
     * Sends a Muzzle Velocity Temperature table command to the device
     * @param profile       Gun Profile data to send the mv_temp array from.
     */
    public void send_mvtemp_table(GunProfile profile) {
        String command_mv_temp = appendCheckSum(String.format(new Locale("en"), ":AV,%05.0f,%05.0f,%05.0f,%05.0f,%05.0f,%05.0f,%05.0f,%05.0f,%05.0f,%05.0f,%05.0f,%05.0f",
                profile.mv_temp[0][0],
                profile.mv_temp[0][1],
                profile.mv_temp[0][2],
                profile.mv_temp[0][3],
                profile.mv_temp[0][4],
                profile.mv_temp[0][5],

                profile.mv_temp[1][0],
                profile.mv_temp[1][1],
                profile.mv_temp[1][2],
                profile.mv_temp[1][3],
                profile.mv_temp[1][4],
                profile.mv_temp[1][5]));

        serialSendMessage(command_mv_temp);

        waitForAck();
    }

    public void send_manual_range() {
        serialSendMessage(appendCheckSum(":MR\r").getBytes());
    }

    public void waitForAck() {
        waitForAck(750);
    }

    public void waitForAck(int ms) {
        int ackTries = ms / 10;

        for (int i = 0; i < ackTries; i++) {

            Utilities.sleep(10);

            if (DeviceData.ack_received) {
                break;
            }
        }
    }

    public void getABDeviceID() {
        DeviceData.ack_received = false;
        serialSendMessage(":GI\r".getBytes());
        waitForAck();
    }

    public void sendLicenseKey(long license_key) {
        DeviceData.ack_received = false;

        Log.d("PROVISION", "Sending key: " + license_key);
        serialSendMessage(appendCheckSum(String.format(":SK,%s\r", license_key)).getBytes());
        waitForAck();
    }

    static public String appendCheckSum(String text) {
        text = text.trim();
        int chk = 0;

        for (int i = 0; i < text.length(); i++) {
            chk = chk ^ text.charAt(i);
        }

        chk = chk ^ 0x0D;
        chk = chk ^ 0xAB;

        String term_str = String.format("%s,%02X\r", text.trim(), chk);

        return term_str;
    }

    public int createUnlockCode(String string) {
        int unlockCode = -1;

        if (activeDevice != null) {
            unlockCode = activeDevice.getUnlockCode(string);
        }

        if (string.toLowerCase().startsWith("wdot")) {
            return new ABCalypsoDevice(1, "WDOT", "WDOT", null, 8, ABSupportedDevice.deviceBrandList.CALYPSO).getUnlockCode(string);
        }

        if (unlockCode != -1) {
            return unlockCode;
        }

        for (DeviceFilter d : devicesFilters) {
            if (d.isDeviceType(string)) {
                return d.getUnlockCode(string);
            }
        }

        // Fallback hash of the device name.
        byte [] byteArray = string.getBytes();

        int hashval, i;

        hashval = 0;

        for (i = 0; i < string.length(); i ++) {
            hashval += (byteArray[i] + hashval + (hashval % 7) * 9 + 11) * 19;
        }

        hashval *= 2;
        if (hashval < 0)
            hashval *= -1;

        return hashval;
    }

    public void sendRangefinderSettings() {
        DeviceData.range_units = Preferences.range_units;

        String cmd = appendCheckSum(String.format(new Locale("en"), "%s,%d,%d,%d,%d,%d,%d,%d,%d,%d",
                ":BS",
                DeviceData.device_type,
                DeviceData.range_mode,
                DeviceData.device_mode,
                DeviceData.range_units,
                DeviceData.scope_units,
                DeviceData.reticle_mode,
                DeviceData.brightness,
                DeviceData.lrf_mode,
                DeviceData.gun_option_replacement));

        if (!ProfileManager.last_setting_string.equals(cmd)) {
            DeviceData.ack_received = false;
            serialSendMessage(cmd.getBytes());
            waitForAck();
        }
        ProfileManager.last_setting_string = cmd;
    }

    public static boolean isSpeedtrackerDevice() {
        if (activeDevice != null) {
            return activeDevice.fullName.contains("B-SEEKER") || activeDevice.fullName.contains("Speedtracker") ? Boolean.TRUE : Boolean.FALSE;
        } else {
            return Boolean.FALSE;
        }
    }

    public Map<String, BTDevice> getBondedDevices() {
        if (bluetoothAdapter == null) return null;

        Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();

        Map<String, BTDevice> map = new HashMap<>();
        for (BluetoothDevice device : devices) {
            BTDevice temp = new BTDevice(device.getName(), device.getAddress());
            map.put(device.getAddress(), temp);
        }

        return map;
    }

    public boolean isBondedDeviceByAddress(String address) {
        Map<String, BTDevice> deviceList = getBondedDevices();
        if (deviceList == null) return Boolean.FALSE;

        for (Map.Entry<String, BTDevice> set : deviceList.entrySet()) {
            if (set.getKey().equals(address)) {
                return Boolean.TRUE;
            }
        }

        return Boolean.FALSE;
    }
}
