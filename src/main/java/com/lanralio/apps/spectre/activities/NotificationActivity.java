/*
 * Runs a phone-to-device clock sync whenever this screen resumes, unless a stored flag says to
 * skip it. onResume posts a SynTimeEvent on EventBus, and the subscriber turns it into a message
 * for ringHandler. The handler reads the user's device id and MAC from SQLite and asks
 * FreebeeManager to find that device. FreebeeManager then calls back here: deviceReady writes the
 * current time, readApi ends the connection and shows success, and noDevice retries once before
 * showing an alert. NotificationFlag and autoTimeSynFlag live in the "SPECTRE" SharedPreferences
 * and carry skip decisions from one resume to the next.
 */
package com.lanralio.apps.spectre.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.adapters.NotificationListAdapter;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class NotificationActivity extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback {

    ImageButton btnMenu;
    ListView listView;
    NotificationListAdapter notificationListAdapter;
    FreebeeManager freebeeManager;
    private long userId;
    private long deviceId;
    /**
     * Copy of the stored autoTimeSynFlag, refreshed on each onResume; 0 means the resume starts a
     * sync, 1 means it skips once.
     */
    int autoTimeSynFlag = 0;
    private ProgressDialog loadingDialog;

    public int getAutoTimeSynFlag() {
        return autoTimeSynFlag;
    }

    public void setAutoTimeSynFlag(int autoTimeSynFlag) {
        this.autoTimeSynFlag = autoTimeSynFlag;
    }

    /**
     * Counts consecutive noDevice reports in one sync. Case 4 of ringHandler allows one retry
     * while it is 0 and resets it to 0 after giving up, and endConnectDevice resets it on success.
     */
    int bluetoothFailCounter = 0;

    /**
     * MAC read from spectre_device in case 3, kept so that case 4 can retry retrieveDevice with
     * the same address.
     */
    String deviceMac = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // register event bus
        if (EventBus.getDefault().isRegistered(this)) {
            // Dropping an existing registration first keeps register from being called twice on
            // the same subscriber, which EventBus rejects with an exception.
            EventBus.getDefault().unregister(this);
        }

        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_notification);

        btnMenu = (ImageButton) findViewById(R.id.imageButtonMenu);
        btnMenu.setOnClickListener(menuClickListener);

        listView = (ListView) findViewById(R.id.listView);
        notificationListAdapter = new NotificationListAdapter(this);
        listView.setAdapter(notificationListAdapter);

        listView.setOnItemClickListener(notificationClickListener);

        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        // Holds 0 when no user id was stored; case 3 later looks up spectre_user by this id.
        userId = settings.getLong("USERID", 0);

        freebeeManager = FreebeeManager.getInstance(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int readPhoneStatePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
            int readSMSPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS);

            if (readPhoneStatePermission != PackageManager.PERMISSION_GRANTED || readSMSPermission != PackageManager.PERMISSION_GRANTED) {
                // Marks that permissions are being requested, so the next onResume clears this
                // flag instead of starting a sync.
                settings.edit().putInt("NotificationFlag", 1).commit();
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS,Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            }

        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        autoTimeSynFlag = settings.getInt("autoTimeSynFlag", 0);
        int NotificationFlag = settings.getInt("NotificationFlag", 0);

        Log.i("autoTimeSynFlag", autoTimeSynFlag + "");

        // There are three outcomes. A pending permission flag is cleared with no sync. Otherwise
        // flag 0 starts a sync, and flag 1, set by the menu button, skips this one sync and is
        // reset to 0 so that the following resume syncs again.
        if (NotificationFlag == 1) {
            settings.edit().putInt("NotificationFlag", 0).commit();
        } else {
            if (autoTimeSynFlag == 0) {
                // Delivered to onEvent below, which queues message 3 on ringHandler.
                EventBus.getDefault().post(new SynTimeEvent());

            } else {
                settings.edit().putInt("autoTimeSynFlag", 0).commit();

            }
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the register in onCreate, so the bus stops delivering SynTimeEvent to a
        // destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Stores autoTimeSynFlag 1 before closing, so the next onResume that reads it skips its sync
     * once.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            settings.edit().putInt("autoTimeSynFlag", 1).commit();

            NotificationActivity.this.finish();
        }
    };

    AdapterView.OnItemClickListener notificationClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }
    };

    // freebeeMangerCallback method
    @Override
    public void getDevice(BluetoothDevice bluetoothDevice) {

    }

    /**
     * Called by FreebeeManager through the callback set in case 3; any later readApi callback ends
     * the session.
     */
    @Override
    public void deviceReady() {

        // write device command,device time

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        // The packet is A0, then the year as four hex digits, then month, day, hour, minute and
        // second as two hex digits each, then 5A: 18 hex characters, or 9 bytes. Calendar months
        // start at 0, hence month + 1; for example, Calendar month 11 gives 12, written 0c, and
        // hour 15 is written 0f.
        String data = "A0" + String.format("%04x", year) + String.format("%02x", month + 1) + String.format("%02x", day) + String.format("%02x", hourOfDay) + String.format("%02x", minute) + String.format("%02x", second) + "5A";

        freebeeManager.writeApi(FreebeeManager.api_set_time, FreebeeManager.hexStringToByteArray(data));

    }

    @Override
    public void noDevice() {
        // Posting to ringHandler runs case 4 on the main looper, where the retry and the alert
        // dialog are handled.
        Message message = new Message();
        message.what = 4;
        ringHandler.sendMessage(message);
    }

    /**
     * Any read result, whatever the api or data, is treated as the end of a successful sync.
     */
    @Override
    public void readApi(int api, byte[] data) {
        endConnectDevice();
    }

    /**
     * Resets the retry count, releases the connection and dismisses the spinner, then queues
     * message 1 for the success toast.
     */
    private void endConnectDevice() {
        bluetoothFailCounter = 0;

        if (freebeeManager != null) {
            freebeeManager.disconnectDevice();
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        Message message = new Message();
        message.what = 1;
        ringHandler.sendMessage(message);
    }

    /**
     * Runs on the main looper and dispatches on msg.what: 1 shows the success toast, 2 shows a
     * fresh spinner, 3 starts a sync, and 4 handles a device that was not found.
     */
    private Handler ringHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    Toast.makeText(NotificationActivity.this, R.string.time_sync_success, Toast.LENGTH_SHORT).show();
                    break;

                case 2:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    // Pauses 500 ms on the handler's thread between dismissing the old spinner and
                    // showing a new one.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Log.d("SyncTimeActivity sleep ", "error");
                    }

                    // init loading dialog
                    loadingDialog = new ProgressDialog(NotificationActivity.this);
                    loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    loadingDialog.setMessage(getString(R.string.loading));
                    loadingDialog.setIndeterminate(true);
                    loadingDialog.setCanceledOnTouchOutside(false);
                    loadingDialog.show();
                    break;

                case 3:
                    // Fetches the manager again, so this sync uses whatever instance
                    // FreebeeManager.getInstance returns now.
                    freebeeManager = FreebeeManager.getInstance(NotificationActivity.this);
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Log.d("SyncTimeActivity sleep", "error");
                    }

                    // init loading dialog
                    loadingDialog = new ProgressDialog(NotificationActivity.this);
                    loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    loadingDialog.setMessage(getString(R.string.loading));
                    loadingDialog.setIndeterminate(true);
                    loadingDialog.setCanceledOnTouchOutside(false);
                    // Skips show() when the activity is finishing, for example after the menu
                    // button has called finish().
                    if (!isFinishing()) {
                        loadingDialog.show();
                    }

                    MyDBHelper dbHelper = new MyDBHelper(NotificationActivity.this);
                    SQLiteDatabase db = dbHelper.getReadableDatabase();
                    Cursor cursor;

                    // get deviceId
                    cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[]{userId + ""});
                    // The two lookups chain: the user row gives userDeviceId, which is the _id of
                    // the spectre_device row that holds the MAC. As a precondition, the user row
                    // exists and userDeviceId parses as a long; otherwise Long.valueOf throws.
                    cursor.moveToFirst();
                    Log.d("alexlin debug :", "select userDeviceId from spectre_user where _id =?");
                    String userDeviceId = cursor.getString(0);
                    deviceId = Long.valueOf(userDeviceId);
                    cursor.close();

                    // get deviceMac
                    cursor = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[]{userDeviceId + ""});
                    cursor.moveToFirst();

                    deviceMac = cursor.getString(0);
                    cursor.close();
                    // The callback is set before retrieveDevice, so the results of this lookup
                    // reach this activity's callbacks.
                    freebeeManager.setCallback(NotificationActivity.this);
                    freebeeManager.retrieveDevice(deviceMac);
                    // Both cursors are closed and their values kept in fields before the database
                    // and helper close.
                    db.close();
                    dbHelper.close();

                    break;

                case 4:
                    // The first noDevice retries the same MAC once. A second one in a row
                    // dismisses the spinner, resets the counter so the next sync gets its own
                    // retry, and shows the not-found alert.
                    if (bluetoothFailCounter == 0) {
                        bluetoothFailCounter++;
                        freebeeManager.retrieveDevice(deviceMac);
                    } else {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        bluetoothFailCounter = 0;
                        new AlertDialog.Builder(NotificationActivity.this)
                                .setTitle(getText(R.string.notice))
                                .setMessage(R.string.no_device_find)
                                .setPositiveButton(getText(R.string.confirm), null).show();

                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * EventBus calls this on the posting thread by default. It only queues message 3, so the
     * database and Bluetooth work in case 3 runs on the main looper.
     */
    @Subscribe
    public void onEvent(SynTimeEvent event) {
        Message message = new Message();
        message.what = 3;
        ringHandler.sendMessage(message);

        Log.i("NotificationActivity", "SynTimeEvent flag" + autoTimeSynFlag);


    }

    /**
     * Empty marker event; its type alone routes it to onEvent.
     */
    public static class SynTimeEvent {

    }

    //回首頁
    private boolean exit = false;

    /**
     * Leaving takes two presses. The first press shows a hint and sets exit. A second press within
     * 3000 ms sends the task to the background instead of finishing the activity; otherwise the
     * delayed runnable clears exit.
     */
    @Override
    public void onBackPressed() {
        if (exit) {
            moveTaskToBack(true);
        } else {
            Toast.makeText(this, R.string.press_back, Toast.LENGTH_SHORT).show();
            exit = true;
            // new Handler() binds to the calling thread's looper, here the main thread, so the
            // reset of exit runs there.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = false;
                }
            }, 3000);// 若三秒之后未被再次點系統退出則取消
        }
    }
}
