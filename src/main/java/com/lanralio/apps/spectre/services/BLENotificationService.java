package com.lanralio.apps.spectre.services;

import android.app.KeyguardManager;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.util.Log;

import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.util.Timer;
import java.util.TimerTask;

import static com.lanralio.apps.spectre.utilities.DBConstants.DEVICE_MAC;
import static com.lanralio.apps.spectre.utilities.DBConstants.DEVICE_TABLE_NAME;
import static com.lanralio.apps.spectre.utilities.DBConstants.ID;
import static com.lanralio.apps.spectre.utilities.DBConstants.USER_DEVICE_ID;
import static com.lanralio.apps.spectre.utilities.DBConstants.USER_TABLE_NAME;

/**
 * Background service that keeps flags for a pending call, SMS and app notification. On a timer it
 * connects to the user's device and sends the flags one at a time.
 */
public class BLENotificationService extends Service implements FreebeeManager.FreebeeManagerCallback {

    /**
     * Set in onCreate so NotificationMonitorService can reach the running instance. It stays null
     * until the service is created.
     */
    public static  BLENotificationService bLENotificationService;
    /**
     * isStart is set on each start command and cleared in onDestroy. When isFront is true, the
     * next tick clears all pending flags instead of sending them.
     */
    public static boolean isStart = false, haveCall = false,haveSMS = false,haveSNS = false, isFront = false;
    FreebeeManager freebeeManager;
    int bluetoothFailcount = 0;
    /**
     * Stops a second send from starting while a connect-and-write sequence is running. closeBLE
     * clears it.
     */
    private boolean isSending = false;
    /**
     * Daemon timer, so it does not keep the process alive on its own.
     */
    private Timer timer = new Timer(true);

    public BLENotificationService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        bLENotificationService = this;

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Polls every 7 seconds after a 7 second delay. Each start command adds another task to
        // this same timer, or to a new one while a send has the timer dropped.
        if(timer == null) timer = new Timer(true);
        timer.schedule(new BLETimerTask(),7000,7000);
        isStart = true;
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        isStart = false;
        // A destroyed service must stop polling: START_STICKY recreates it with a timer of its own.
        if(timer != null){
            timer.cancel();
        }
        super.onDestroy();
    }

    public void receiveCall(){
        // send to BLE
        haveCall = true;
    }

    public void receiveSMS(){
        // send to BLE
        haveSMS = true;
    }


    public void receiveNotification(){
        // send to BLE
        haveSNS = true;
    }


    public class BLETimerTask extends TimerTask {

        @Override
        public void run() {
            // a call is only kept pending while the screen is locked
            if(haveCall){
                KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
                haveCall = km.inKeyguardRestrictedInputMode();
            }

            // if not in front check BLE
            if(!isFront && !isSending){
                // Once a send begins, the timer is cancelled and dropped, so no tick runs during
                // the send. closeBLE schedules a new timer when the sequence ends. A send that
                // already ended (the link was in use, or no watch was found) keeps this timer.
                if(haveCall || haveSMS || haveSNS){
                    isSending = true;
                    sendNotificationBLE();
                    // A cancelled Timer cannot take new tasks, which is why closeBLE builds a new
                    // one instead of reusing this one.
                    if(isSending){
                        timer.cancel();
                        timer = null;
                    }
                }
            }else {
                // When the app is in front or a send is in progress, events are dropped rather
                // than queued.
                haveCall = false;
                haveSMS = false;
                haveSNS = false;
            }
        }
    }

    /**
     * Looks up the current user's device MAC and connects to it unless already connected. Results
     * arrive through the FreebeeManagerCallback methods.
     */
    private void sendNotificationBLE(){
        // get current user
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getReadableDatabase();

        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        // Falls back to 0 when no user id was saved.
        long userId = settings.getLong("USERID",0);

        String whereClause = ID + " =?";
        // userDeviceId is stored as TEXT, so it is parsed to a long below.
        Cursor cursor = db.rawQuery("select "+ USER_DEVICE_ID + " from " + USER_TABLE_NAME + " where " + whereClause,new String[]{""+userId});
        cursor.moveToFirst();

        // No saved user, or a user without a watch, gives device 0, which no row matches.
        String deviceIdString = cursor.getCount() == 0 || cursor.isNull(0) ? "0" : cursor.getString(0);
        long deviceId = Long.valueOf(deviceIdString);
        cursor.close();
        cursor = db.rawQuery("select "+ DEVICE_MAC + " from " + DEVICE_TABLE_NAME + " where " + whereClause,new String[]{""+deviceId});
        cursor.moveToFirst();

        // No device row gives an empty MAC, which retrieveDevice reports as noDevice.
        String deviceMac = cursor.getCount() == 0 ? "" : cursor.getString(0);

        freebeeManager = FreebeeManager.getInstance(this);

        db.close();
        cursor.close();
        dbhelper.close();
        // Connects only when not already connected. Otherwise the attempt ends without writing,
        // and the flags stay set.
        if(!freebeeManager.isConnect()){
            freebeeManager.setCallback(this);
            freebeeManager.retrieveDevice(deviceMac);
        }
        else{
            isSending = false;
        }
    }




    @Override
    public void getDevice(BluetoothDevice device) {
    }

    /**
     * Called once connected. It sends the highest-priority pending event: call first, then SMS,
     * then notification.
     */
    @Override
    public void deviceReady() {
        if(haveCall){
            //set call comming
            setCallBLE();
        }else if(haveSMS){
            // set sms comming
            setSMSBLE();
        }else if(haveSNS){
            // set sns comming
            setSNSBLE();
        }else{
            closeBLE();
        }
    }

    /**
     * Retries up to 5 times, then gives up. The counter is only reset after the fifth retry, so
     * failures from earlier sends count toward the limit.
     */
    @Override
    public void noDevice() {
        if(bluetoothFailcount < 5){
            bluetoothFailcount++;
            closeBLE();
            sendNotificationBLE();
        }
        else{
            bluetoothFailcount = 0;
            closeBLE();
        }
    }

    /**
     * Each acknowledged write clears its flag and sends the next pending event. A call, an SMS and
     * a notification therefore go out in that order over one connection.
     */
    @Override
    public void readApi(int apiCode, byte[] data) {
        if(apiCode == FreebeeManager.api_set_call){
            haveCall = false;
            if(haveSMS){
                // set sms comming
                setSMSBLE();
            }else if(haveSNS){
                // set sns comming
                setSNSBLE();
            }else{
                closeBLE();
            }
        }
        else if(apiCode == FreebeeManager.api_set_sms){
            haveSMS = false;
            if(haveSNS){
                // set sns comming
                setSNSBLE();
            }else{
                closeBLE();
            }
        }
        else if(apiCode == FreebeeManager.api_set_sns){
            haveSNS = false;
            closeBLE();
        }
        else{
            // unexpected api code
            closeBLE();
        }
    }


    /**
     * Ends a send: disconnects and restarts polling with a new timer if the old one was cancelled.
     */
    private void closeBLE(){
        isSending = false;
        freebeeManager.disconnectDevice();
        if(timer == null){
            timer = new Timer(true);
            timer.schedule(new BLETimerTask(),7000,7000);
        }
    }

    /**
     * Sends a fixed frame. The device's reply is handled in readApi under api_set_call.
     */
    private void setCallBLE(){
        String command = "67" + "04" + "00"+"1E"+"89"+"5A";


        freebeeManager.writeApi(FreebeeManager.api_set_call,FreebeeManager.hexStringToByteArray(command));

        Log.i("Call coming ", command);
    }

    private void setSMSBLE(){
        String command = "68" + "04" + "00"+"1E"+"8A"+"5A";

        freebeeManager.writeApi(FreebeeManager.api_set_sms,FreebeeManager.hexStringToByteArray(command));

        Log.i("SMS coming ", command);
    }

    private void setSNSBLE(){
        String command = "6B" + "04" + "00"+"1E"+"8D"+"5A";

        freebeeManager.writeApi(FreebeeManager.api_set_sns,FreebeeManager.hexStringToByteArray(command));

        Log.i("SNS coming ", command);
    }
}
