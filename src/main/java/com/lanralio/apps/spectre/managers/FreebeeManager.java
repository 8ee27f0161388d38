package com.lanralio.apps.spectre.managers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

// SKELETON: replaced by the real implementation.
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
    public static FreebeeManager getInstance(Context context) { return null; }
    public void setCallback(FreebeeManagerCallback callback) {}
    public void startScan() {}
    public void stopScan() {}
    public void connectDevice(BluetoothDevice device) {}
    public void retrieveDevice(String mac) {}
    public boolean isConnect() { return false; }
    public void disconnectDevice() {}
    public void writeApi(int apiCode, byte[] frame) {}
    public static byte[] hexStringToByteArray(String s) { return null; }
    public static String byteArrayToＨexString(byte[] b) { return null; }
    public static int byteArrayToInt(byte[] data, int start, int end) { return 0; }
}
