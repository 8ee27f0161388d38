package com.lanralio.apps.spectre.managers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The app's one link to the watch over Bluetooth LE: scans for watches, opens the GATT link, writes
 * request frames and hands each reply back with the api code of its request. Every event goes to
 * the callback set last. GATT events come on binder threads; callers hop to the main thread.
 */
public class FreebeeManager {

    public interface FreebeeManagerCallback {
        void getDevice(BluetoothDevice device);
        void deviceReady();
        void noDevice();
        void readApi(int apiCode, byte[] data);
    }

    public static final int api_check_ver = 1;
    public static final int api_set_time = 2;
    public static final int api_set_time_stopWatch = 3;
    public static final int api_set_sgcode = 4;
    public static final int api_set_settings = 5;
    public static final int api_get_battery = 6;
    public static final int api_get_record_by_date = 7;
    public static final int api_get_record_now = 8;
    public static final int api_get_run_record_by_date = 9;
    public static final int api_get_run_record_now = 10;
    public static final int api_get_awakened = 11;
    public static final int api_set_step_goal = 12;
    public static final int api_set_call = 13;
    public static final int api_set_sms = 14;
    public static final int api_set_sns = 15;

    /** The watch's service: frames are written to WRITE_UUID, replies are notified on REPLY_UUID. */
    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID REPLY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /** Client Characteristic Configuration descriptor, written to turn notifications on. */
    public static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static FreebeeManager instance;

    private final Context context;
    private FreebeeManagerCallback callback;
    private BluetoothLeScanner scanner;
    /** Addresses already reported in the current scan, so each watch is reported once. */
    private final Set<String> found = new HashSet<String>();
    private BluetoothGatt bluetoothGatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private boolean ready = false;
    /** The api code of the last frame written; its reply is reported under it. */
    private int pendingApi;

    private FreebeeManager(Context context) {
        this.context = context;
    }

    public static FreebeeManager getInstance(Context context) {
        if (instance == null) {
            instance = new FreebeeManager(context.getApplicationContext());
        }
        return instance;
    }

    public void setCallback(FreebeeManagerCallback callback) {
        this.callback = callback;
    }

    public void startScan() {
        found.clear();
        scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // The scanner is null while Bluetooth is off; the callers then show their no-watch panel.
        if (scanner == null) return;
        scanner.startScan(scanCallback);
    }

    public void stopScan() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String name = device.getName();
            if (name != null && (name.startsWith("MEC") || name.startsWith("FAC"))
                    && found.add(device.getAddress())) {
                callback.getDevice(device);
            }
        }
    };

    public void connectDevice(BluetoothDevice device) {
        disconnectDevice();
        Log.i("FreebeeManager", "connect " + device.getAddress());
        bluetoothGatt = device.connectGatt(context, false, gattCallback);
    }

    /** Connects to the watch by its stored MAC; an empty or malformed MAC is reported as noDevice. */
    public void retrieveDevice(String mac) {
        if (mac == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            Log.i("FreebeeManager", "no watch for mac " + mac);
            callback.noDevice();
            return;
        }
        connectDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac));
    }

    public boolean isConnect() {
        return ready;
    }

    public void disconnectDevice() {
        BluetoothGatt gatt = bluetoothGatt;
        // Cleared first: the events the closing link still sends are then ignored.
        bluetoothGatt = null;
        writeCharacteristic = null;
        ready = false;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    public void writeApi(int apiCode, byte[] frame) {
        BluetoothGatt gatt = bluetoothGatt;
        if (gatt == null || writeCharacteristic == null) {
            Log.i("FreebeeManager", "not connected, frame dropped " + apiCode);
            return;
        }
        pendingApi = apiCode;
        writeCharacteristic.setValue(frame);
        gatt.writeCharacteristic(writeCharacteristic);
    }

    /** The link failed before it was ready: close it and tell the caller. */
    private void linkFailed() {
        boolean wasReady = ready;
        disconnectDevice();
        if (!wasReady) {
            callback.noDevice();
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (gatt != bluetoothGatt) return;
            Log.i("FreebeeManager", "state " + status + " " + newState);
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else {
                linkFailed();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (gatt != bluetoothGatt) return;
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                linkFailed();
                return;
            }
            writeCharacteristic = service.getCharacteristic(WRITE_UUID);
            BluetoothGattCharacteristic reply = service.getCharacteristic(REPLY_UUID);
            gatt.setCharacteristicNotification(reply, true);
            BluetoothGattDescriptor descriptor = reply.getDescriptor(CCC_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (gatt != bluetoothGatt) return;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                linkFailed();
                return;
            }
            ready = true;
            callback.deviceReady();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (gatt != bluetoothGatt || !REPLY_UUID.equals(characteristic.getUuid())) return;
            callback.readApi(pendingApi, characteristic.getValue());
        }
    };

    /** "42015A", "42015a" and "42-01-5A" all give the bytes 42 01 5A. */
    public static byte[] hexStringToByteArray(String s) {
        String hex = s.replace("-", "");
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /** Two upper-case hex digits per byte. */
    public static String byteArrayToHexString(byte[] b) {
        StringBuilder hex = new StringBuilder();
        for (byte value : b) {
            hex.append(String.format("%02X", value & 0xFF));
        }
        return hex.toString();
    }

    /** The number in hex digits start..end-1 of the frame's hex text: 4..8 are bytes 2 and 3. */
    public static int byteArrayToInt(byte[] data, int start, int end) {
        return Integer.parseInt(byteArrayToHexString(data).substring(start, end), 16);
    }
}
