/*
 * Shows the phone's clock ticking once a second and sets a paired watch's time over Bluetooth Low
 * Energy, then leaves the screen on its own after a short spinning-coil animation. A sync runs
 * through EventBus and the main-thread ringHandler: the refresh action or a menu event posts
 * message 3, FreebeeManager looks up the watch by the MAC saved in the "SPECTRE" preferences, and
 * its callbacks (noDevice, deviceReady, readApi) decide between one retry, an error dialog,
 * writing the time command, or a success toast. Intent extras choose which buttons show and which
 * exit thread starts. flag_BTM1 and flag_BTM2 are shared with those threads and with the back
 * button, which clears them so a pending exit is dropped.
 */
package com.lanralio.apps.spectre.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.fragments.MenuFragment;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.services.BLENotificationService;
import com.lanralio.apps.spectre.update.DfuActivity;

import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SyncTimeActivity extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback {
    /**
     * Static, so every instance shares it; both EventBus handlers below reset it to false before
     * starting a connection.
     */
    public static boolean needLoadData = false;
    Boolean from_EditTime = false;
    Boolean from_Help = false;
    Boolean from_Help1 = false;
    Boolean fromRegister = false;
    /**
     * Hold the timed exit threads (stop_circle or stop_circle2) started in initLayout or
     * onActivityResult.
     */
    Thread backtomenu1, backtomenu2;
    Button btn_find;
    TextView textViewTitle;
    TextView textViewMac, textViewDevVersion, textViewTime;
    ImageView imageViewOrangeCoil;
    ImageView imageViewWhiteCoil;
    Button doneButton;
    ImageButton menuButton, btn_Refresh, btn_Back;
    Timer clockTimer;
    RotateAnimation rotateAnimOrange;
    RotateAnimation rotateAnimWhite;
    /**
     * Cleared by the first EventBus event; both branches of each handler then do the same work, so
     * its value does not change what happens.
     */
    private boolean isFirst = true;
    private boolean isSetStepGoal = false;
    /**
     * Set to 1 when an exit thread starts and reset to 0 by the back button and onDestroy; each
     * exit thread checks them after its wait and only navigates if one is still 1.
     */
    int flag_BTM1 = 0;
    int flag_BTM2 = 0;
    //bluetooth
    FreebeeManager freebeeManager;
    private ProgressDialog loadingDialog;
    /**
     * Counts failed lookups in the current sync: 0 means the next noDevice triggers a retry, 1
     * means it shows the "no device" dialog instead; endConnectDevice and the dialog path reset
     * it.
     */
    int bluetoothFailCounter = 0;
    private long userId;
    private long deviceId;
    String watchMacSp;
    Button buttonSupend;

    Boolean fromDFU = false;
    private final DialogInterface.OnClickListener mOnCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    };
    /**
     * Records both auto-sync flags as 1 in the shared preferences before closing, matching what
     * the exit threads write.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            settings.edit().putInt("autoTimeSynFlag", 1).commit();
            settings.edit().putInt("autoTimeSynFlag2", 1).commit();
            finish();
        }
    };
    /**
     * Starts a sync without touching Bluetooth here: the posted event reaches
     * onEvent(SynTimeActivityEvent), which hands message 3 to ringHandler on the main thread.
     */
    View.OnClickListener refreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            EventBus.getDefault().post(new SynTimeActivityEvent());

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        // EventBus throws if the same subscriber registers twice, so any earlier registration is
        // removed first.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sync_time);

        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        userId = settings.getLong("USERID", 0);
        // Writing 1 here on every launch means the flag is set even if the user leaves before an
        // exit thread runs.
        settings.edit().putInt("autoTimeSynFlag", 1).commit();


        // Read only so it can be logged; the flag itself is rewritten by the fromDFU branch and by
        // stop_circle2.
        int autoTimeSynFlagDFU = settings.getInt("autoTimeSynFlagDFU", 0);
        Bundle bundle_help = this.getIntent().getExtras();
        if (bundle_help != null) {
            from_Help = bundle_help.getBoolean("fromHelp", false);
            from_Help1 = bundle_help.getBoolean("fromHelp1", false);
            fromRegister = bundle_help.getBoolean("fromRegister", false);

            fromDFU = bundle_help.getBoolean("fromDFU", false);
        }
        Log.i("autoTimeSynFlagDFU", autoTimeSynFlagDFU + " ");

        // Runtime permissions exist only from Android 6.0; on older versions these permissions are
        // granted at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int locationPermission = ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            int storagePermission = ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            //若沒取得權限
            if (locationPermission != PackageManager.PERMISSION_GRANTED
                    || storagePermission != PackageManager.PERMISSION_GRANTED) {
                requirePermission();
            }
        }

        initLayout();
    }

    /**
     * Asks for coarse location and external storage in one system dialog with request code 100,
     * even if only one of them is missing.
     */
    @TargetApi(Build.VERSION_CODES.M)
    void requirePermission() {
        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
    }

    /**
     * Binds the views, starts the clock and exit logic, and picks which buttons show from the
     * launch extras and from whether a watch MAC is stored.
     */
    void initLayout() {


        imageViewOrangeCoil = (ImageView) findViewById(R.id.imageViewOrangeCoil);
        imageViewWhiteCoil = (ImageView) findViewById(R.id.imageViewWhiteCoil);

        doneButton = (Button) findViewById(R.id.buttonDone);
        doneButton.setOnClickListener(editClickListener);
        textViewTime = (TextView) findViewById(R.id.textViewTime);

        btn_Refresh = (ImageButton) findViewById(R.id.imageRefreshButton);
        btn_Back = (ImageButton) findViewById(R.id.imageButtonBackEditTime);

        // get current time
        Calendar c = Calendar.getInstance();
        int phoneHour = c.get(Calendar.HOUR_OF_DAY);
        int phoneMin = c.get(Calendar.MINUTE);
        int phoneSec = c.get(Calendar.SECOND);
        // Fills the clock at once; the timer's first tick also fires with zero delay, so both
        // happen almost together.
        textViewTime.setText(String.format("%02d:%02d:%02d", phoneHour, phoneMin, phoneSec));
        // The timer thread cannot touch views, so clockTimerTask only posts message 1 to
        // clockHandler, which redraws on the main thread; onDestroy cancels the timer.
        clockTimer = new Timer();
        clockTimer.schedule(new clockTimerTask(), 0, 1000);

        // Builds and attaches both coil animations but leaves them cancelled, so the coils stay
        // still until an exit thread starts them.
        startConnectAnimation();
        doneButton.setVisibility(View.VISIBLE);

        menuButton = (ImageButton) findViewById(R.id.imageButtonMenu);
        menuButton.setOnClickListener(menuClickListener);
        menuButton.setVisibility(View.INVISIBLE);

        btn_Refresh.setOnClickListener(refreshClickListener);

        btn_Back.setVisibility(View.INVISIBLE);
        btn_Back.setOnClickListener(backClickListener);
        btn_find = (Button) findViewById(R.id.buttonFinish);
        textViewMac = (TextView) findViewById(R.id.textViewMac);
        textViewDevVersion = (TextView) findViewById(R.id.textViewVer);

        btn_find.setOnClickListener(editClickListener2);

        // Replaces editClickListener set a few lines above, so the Done button opens DfuActivity
        // rather than EditTimeActivity.
        doneButton.setOnClickListener(updateClickListener);
        SharedPreferences settingsSp = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        String watchVersionSp = settingsSp.getString("watchVersionSp", "");
        textViewDevVersion.setText(watchVersionSp);

        buttonSupend = (Button) findViewById(R.id.buttonSupend);


        watchMacSp = settingsSp.getString("watchMacSp", "");
        textViewMac.setText(watchMacSp);

        // An empty saved MAC means no watch is paired yet, so both the Done and suspend actions
        // are hidden.
        if (watchMacSp.equals("")) {

            doneButton.setVisibility(View.INVISIBLE);
        }
        if (watchMacSp.equals("")) {

            buttonSupend.setVisibility(View.INVISIBLE);
        }

        buttonSupend.setOnClickListener(supendClickListener);


        Bundle bundle_help = this.getIntent().getExtras();
        if (bundle_help != null) {
            from_Help = bundle_help.getBoolean("fromHelp", false);
            from_Help1 = bundle_help.getBoolean("fromHelp1", false);
            fromRegister = bundle_help.getBoolean("fromRegister", false);

            fromDFU = bundle_help.getBoolean("fromDFU", false);
        }
        // Back and refresh are hidden first, and only the help, register and DFU branches below
        // show Back again; refresh stays hidden in every branch.
        btn_Back.setVisibility(View.INVISIBLE);
        btn_Refresh.setVisibility(View.INVISIBLE);

        // The launch extras are checked in this order and only the first true one applies; if none
        // is set, no exit thread starts and the coils stay still.
        if (from_Help) {
            doneButton.setVisibility(View.INVISIBLE);
            textViewTitle = (TextView) findViewById(R.id.textViewTitle);
            textViewTitle.setVisibility(View.INVISIBLE);
            btn_Refresh.setVisibility(View.INVISIBLE);
            menuButton.setVisibility(View.INVISIBLE);
            btn_Back.setVisibility(View.VISIBLE);

            backtomenu2 = new Thread(new stop_circle2());
            backtomenu2.start();
            flag_BTM2 = 1;
            SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            settings.edit().putInt("autoTimeSynFlag", 1).commit();
        } else if (from_Help1) {
            doneButton.setVisibility(View.INVISIBLE);
            textViewTitle = (TextView) findViewById(R.id.textViewTitle);
            textViewTitle.setVisibility(View.INVISIBLE);
            btn_Refresh.setVisibility(View.INVISIBLE);
            menuButton.setVisibility(View.INVISIBLE);
            btn_Back.setVisibility(View.INVISIBLE);

            backtomenu2 = new Thread(new stop_circle2());
            backtomenu2.start();
            flag_BTM2 = 1;
            SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            settings.edit().putInt("autoTimeSynFlag", 1).commit();
        } else if (fromRegister) {
            doneButton.setVisibility(View.INVISIBLE);
            textViewTitle = (TextView) findViewById(R.id.textViewTitle);
            textViewTitle.setVisibility(View.INVISIBLE);
            btn_Refresh.setVisibility(View.INVISIBLE);
            menuButton.setVisibility(View.INVISIBLE);
            btn_Back.setVisibility(View.VISIBLE);

            backtomenu2 = new Thread(new stop_circle2());
            backtomenu2.start();
            flag_BTM2 = 1;
            SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            settings.edit().putInt("autoTimeSynFlag", 1).commit();
        } else if (fromDFU) {

            SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            settings.edit().putInt("autoTimeSynFlag", 1).commit();
            settings.edit().putInt("autoTimeSynFlagDFU", 1).commit();
            int fromLuanchFlag = settings.getInt("fromLuanchFlag", 0);

            doneButton.setVisibility(View.INVISIBLE);
            textViewTitle = (TextView) findViewById(R.id.textViewTitle);
            textViewTitle.setVisibility(View.INVISIBLE);
            btn_Refresh.setVisibility(View.INVISIBLE);
            menuButton.setVisibility(View.INVISIBLE);
            btn_Back.setVisibility(View.VISIBLE);

            // A launch flag of 1 leads back to MainActivity after the spin; any other value makes
            // stop_circle just close this screen.
            if (fromLuanchFlag == 1) {
                backtomenu2 = new Thread(new stop_circle2());
                backtomenu2.start();
            } else {
                backtomenu2 = new Thread(new stop_circle());
                backtomenu2.start();
            }
            flag_BTM2 = 1;

        }

        // Titles in Slovenian, Dutch and Czech get a fixed 22sp size; every other language keeps
        // the size from the layout.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("sl")) {
            textViewTitle = (TextView) findViewById(R.id.textViewTitle);
            textViewTitle.setTextSize(22);
        } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("nl")) {
            textViewTitle = (TextView) findViewById(R.id.textViewTitle);
            textViewTitle.setTextSize(22);
        } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("cs")) {
            textViewTitle = (TextView) findViewById(R.id.textViewTitle);
            textViewTitle.setTextSize(22);
        }

    }

    /**
     * Created on the main thread when the activity is built, so messages from the timer thread are
     * handled on the UI thread; only message 1 is used.
     */
    Handler clockHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Calendar c = Calendar.getInstance();
                    textViewTime.setText(String.format("%02d:%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)));
                    break;
            }
        }
    };
    /**
     * Opens ConnectActivity with three flags set so it knows it was reached from this screen, then
     * closes this one.
     */
    View.OnClickListener editClickListener2 = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(SyncTimeActivity.this, ConnectActivity.class);

            Bundle bundle = new Bundle();
            bundle.putBoolean("fromHelp1", true);
            bundle.putBoolean("fromSyn", true);
            bundle.putBoolean("fromHelp3", true);
            Log.i("regi from_Help3", "ya");
            intent.putExtras(bundle);
            startActivity(intent);
            finish();

        }
    };
    /**
     * Request code 777 links the EditTimeActivity result to onActivityResult below.
     */
    View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {


            Intent intent = new Intent( SyncTimeActivity.this, EditTimeActivity.class);
            Bundle bundle = new Bundle();
            intent.putExtras(bundle);
            startActivityForResult(intent, 777);

        }
    };
    /**
     * Clearing both flags stops any running exit thread from finishing the activity or opening
     * MainActivity when its 10.5 s wait ends.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (flag_BTM1 == 1) {
                flag_BTM1 = 0;
            }
            if (flag_BTM2 == 1) {
                flag_BTM2 = 0;
            }
            SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            settings.edit().putInt("autoTimeSynFlag", 1).commit();
            settings.edit().putInt("autoTimeSynFlag2", 1).commit();
            Intent intent = new Intent(SyncTimeActivity.this, EditTimeActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromHelp", from_Help);
            bundle.putBoolean("fromHelp1", from_Help1);
            intent.putExtras(bundle);
            startActivityForResult(intent, 777);
            finish();

        }
    };
    /**
     * True for 3 s after the first back press; a second press in that window moves the task to the
     * background instead of finishing.
     */
    private boolean exit = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 777:
                // Only a true "fromEdit" result starts the timed exit; anything else leaves the
                // screen as it is.
                from_EditTime = data.getExtras().getBoolean("fromEdit");
                Log.d("kufu", ">_<" + from_EditTime.toString());
                if (from_EditTime) {
                    doneButton.setVisibility(View.INVISIBLE);
                    textViewTitle = (TextView) findViewById(R.id.textViewTitle);
                    textViewTitle.setVisibility(View.INVISIBLE);
                    btn_Refresh.setVisibility(View.INVISIBLE);
                    menuButton.setVisibility(View.INVISIBLE);
                    btn_Back.setVisibility(View.VISIBLE);

                    // Uses stop_circle, so after the spin this screen just closes rather than
                    // going to MainActivity.
                    backtomenu1 = new Thread(new stop_circle());
                    backtomenu1.start();
                    flag_BTM1 = 1;
                    SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
                    settings.edit().putInt("autoTimeSynFlag", 1).commit();
                    settings.edit().putInt("autoTimeSynFlag2", 1).commit();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * Part of the FreebeeManager callback interface; lookup goes through retrieveDevice with a
     * known MAC, and this method is left empty.
     */
    @Override
    public void getDevice(BluetoothDevice device) {

    }

    /**
     * Called once the watch connection is ready; sends the phone's current local time as one
     * set-time write.
     */
    @Override
    public void deviceReady() {
        // 設定裝置時間
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        int sec = c.get(Calendar.SECOND);

        // The frame is "A0", a 4-digit hex year, then month, day, hour, minute and second as
        // 2-digit hex, then "5A": 18 hex characters, 9 bytes. Calendar months start at 0, hence
        // month + 1. For example 13:05:09 encodes as "0d0509".
        String command = "A0" + String.format("%04x", year) + String.format("%02x", month + 1) + String.format("%02x", day)
                + String.format("%02x", hour) + String.format("%02x", min) + String.format("%02x", sec) + "5A";
        // The hex text is turned into raw bytes before the write; the watch's answer comes back
        // through readApi.
        freebeeManager.writeApi(FreebeeManager.api_set_time, FreebeeManager.hexStringToByteArray(command));

    }

    /**
     * Called when the saved MAC is not found; the retry-or-dialog choice is made on the main
     * thread in ringHandler case 4.
     */
    @Override
    public void noDevice() {
        Message msg = new Message();
        msg.what = 4;
        ringHandler.sendMessage(msg);
    }

    /**
     * Any reply from the watch, whatever its code or data, is taken as a successful sync.
     */
    @Override
    public void readApi(int apiCode, byte[] data) {
        endConnectDevice();
    }

    /**
     * Closes the sync: resets the retry counter, drops the Bluetooth link, hides the spinner and
     * shows the success toast through message 1.
     */
    private void endConnectDevice() {
        bluetoothFailCounter = 0;
        if (freebeeManager != null)
            freebeeManager.disconnectDevice();
        if (loadingDialog != null)
            loadingDialog.dismiss();
        Message msg = new Message();
        msg.what = 1;
        ringHandler.sendMessage(msg);
    }

    /**
     * Runs the one retry: waits 100 ms off the main thread, then clicks refresh on the UI thread,
     * which starts the whole sync again through the EventBus event.
     */
    public class bluetoothRe implements Runnable {

        @Override
        public void run() {
            try {
                synchronized (this) {
                    Thread.sleep(100);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            // performClick runs the listener even though the refresh button is
                            // hidden in initLayout.
                            btn_Refresh.performClick();

                        }
                    });
                }
            } catch (InterruptedException e) {
                Log.d("SyncTimeFragment", "bluetoothRe error");
            }
        }
    }

    /**
     * Bound to the main looper so the Bluetooth callbacks, which may arrive on other threads, can
     * safely change dialogs and show toasts. Codes: 1 success toast, 2 loading spinner, 3 connect,
     * 4 lookup failed.
     */
    private Handler ringHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Toast.makeText(SyncTimeActivity.this, R.string.time_sync_success, Toast.LENGTH_SHORT).show();
                    break;
                // Rebuilds the loading spinner; the 500 ms sleep runs on the main thread and
                // blocks the UI for that time.
                case 2:
                    if (loadingDialog != null)
                        loadingDialog.dismiss();
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Log.d("SyncTimeActivity sleep ", "error");
                    }
                    loadingDialog = new ProgressDialog(SyncTimeActivity.this);
                    loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    loadingDialog.setMessage(getString(R.string.loading));
                    loadingDialog.setIndeterminate(true);
                    loadingDialog.setCanceledOnTouchOutside(false);
                    loadingDialog.show();
                    break;
                // If the watch is not connected, shows a spinner that cannot be dismissed by
                // touching outside and starts a lookup by the saved MAC; if it is already
                // connected, the press only disconnects it.
                case 3:
                    freebeeManager = FreebeeManager.getInstance(SyncTimeActivity.this);
                    if (!freebeeManager.isConnect()) {
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                        loadingDialog = new ProgressDialog(SyncTimeActivity.this);
                        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        loadingDialog.setMessage(getString(R.string.loading));
                        loadingDialog.setIndeterminate(true);
                        loadingDialog.setCanceledOnTouchOutside(false);
                        // Showing a dialog for an activity that is finishing would fail, so the
                        // spinner is only shown while the screen is live.
                        if (!isFinishing()) {
                            loadingDialog.show();
                        }
                        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
                        String deviceMac = settings.getString("watchMacSp", "");
                        // The callback must be set before retrieveDevice so that noDevice or
                        // deviceReady reach this activity.
                        freebeeManager.setCallback(SyncTimeActivity.this);
                        freebeeManager.retrieveDevice(deviceMac);
                    } else {
                        freebeeManager.disconnectDevice();

                    }
                    break;
                // Two failures in a row end the sync: the first noDevice sets the counter to 1 and
                // retries, the second resets it to 0, hides the spinner and shows the "no device
                // found" dialog.
                case 4:
                    if (bluetoothFailCounter == 0) {
                        bluetoothFailCounter++;
                        Thread bluetoothThread = new Thread(new bluetoothRe());
                        bluetoothThread.start();
                    } else {
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                        bluetoothFailCounter = 0;
                        new AlertDialog.Builder(SyncTimeActivity.this)
                                .setTitle(getText(R.string.notice))
                                .setMessage(R.string.no_device_find)
                                .setPositiveButton(getText(R.string.confirm), null)
                                .show();
                    }

                    break;
            }
        }
    };

    /**
     * Runs on each resume; if Bluetooth is off, a dialog offers the system Bluetooth settings.
     * Devices with no Bluetooth adapter get no prompt.
     */
    private void checkBluetooth() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                new AlertDialog.Builder(this)
                        .setTitle(getText(R.string.bluetooth_access))
                        .setMessage(R.string.bluetooth_enable)
                        .setPositiveButton(getText(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                            }
                        })
                        .setNegativeButton(getText(R.string.cancel), null)
                        .show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkBluetooth();

    }

    /**
     * Clears the service's foreground flag whenever this screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        BLENotificationService.isFront = false;
        super.onPause();

    }

    /**
     * Orange turns -1440 × 30 × 10 = -432,000 degrees over 3,600,000 ms, i.e. 120 degrees a
     * second, one turn every 3 s, counterclockwise around its centre.
     */
    void startConnectAnimation() {
        rotateAnimOrange = new RotateAnimation(0, -1440f * 30 * 10,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        rotateAnimOrange.setInterpolator(new LinearInterpolator());
        rotateAnimOrange.setDuration(60 * 60 * 1000);
        rotateAnimOrange.setFillAfter(true);
        imageViewOrangeCoil.setAnimation(rotateAnimOrange);
        rotateAnimOrange.start();
        // White turns 1,296,000 degrees over the same hour, 360 degrees a second, clockwise around
        // its top-left corner (pivot 0,0).
        rotateAnimWhite = new RotateAnimation(0, 1440f * 30 * 30,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f);
        rotateAnimWhite.setInterpolator(new LinearInterpolator());
        rotateAnimWhite.setDuration(60 * 60 * 1000);
        rotateAnimWhite.setFillAfter(true);
        imageViewWhiteCoil.setAnimation(rotateAnimWhite);
        rotateAnimWhite.start();
        // Cancelling right away leaves both animations attached but idle; stop_circle and
        // stop_circle2 call start() and cancel() on these same objects.
        rotateAnimOrange.cancel();
        rotateAnimWhite.cancel();
    }

    /**
     * Moves the task to the background instead of closing the activity, so back never returns to
     * an earlier screen from here.
     */
    @Override
    public void onBackPressed() {
        if (exit) {
            moveTaskToBack(true);
        } else {
            Toast.makeText(this, R.string.press_back, Toast.LENGTH_SHORT).show();
            exit = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = false;
                }
            }, 3000);
        }
    }

    /**
     * Opens the firmware update screen with fromHelp set and closes this screen.
     */
    View.OnClickListener updateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent intent = new Intent(SyncTimeActivity.this, DfuActivity.class);

            Bundle bundle = new Bundle();
            bundle.putBoolean("fromHelp", true);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();

        }
    };



    /**
     * Opens EditTimeActivity with "fromSupend" set and closes this screen without asking for a
     * result.
     */
    View.OnClickListener supendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Intent intent =
                    new Intent(SyncTimeActivity.this, EditTimeActivity.class);

            Bundle bundle = new Bundle();
            bundle.putBoolean("fromSupend", true);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();

        }
    };

    /**
     * Disconnects only an open link, unsubscribes from EventBus and stops the clock timer so it no
     * longer posts to clockHandler.
     */
    @Override
    protected void onDestroy() {
        if (freebeeManager != null && freebeeManager.isConnect()) {
            freebeeManager.disconnectDevice();
        }

        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        clockTimer.cancel();
        // Like the back button, leaving this screen in any other way cancels a pending return to
        // MainActivity.
        flag_BTM1 = 0;
        flag_BTM2 = 0;
        super.onDestroy();
    }

    /**
     * Exit after a DFU launch or help/register entry: writes the auto-sync flags, resets the DFU
     * flag, spins the coils for 10 s, waits another 0.5 s, then opens MainActivity if a flag is
     * still 1.
     */
    public class stop_circle2 implements Runnable {

        @Override
        public void run() {

            try {
                SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
                settings.edit().putInt("autoTimeSynFlag", 1).commit();
                settings.edit().putInt("autoTimeSynFlag2", 1).commit();
                settings.edit().putInt("autoTimeSynFlag3", 1).commit();
                settings.edit().putInt("autoTimeSynFlagDFU", 0).commit();
                Log.d("SynTimeActivity", "stop_circle2");
                rotateAnimOrange.start();
                rotateAnimWhite.start();

                // Runs on its own thread, so these sleeps hold only this thread, not the UI.
                Thread.sleep(10000);
                rotateAnimOrange.cancel();
                rotateAnimWhite.cancel();
                Thread.sleep(500);
                Log.i("SynTimActivity", "777");
                if (flag_BTM1 == 1 || flag_BTM2 == 1) {
                    Intent intent = new Intent(SyncTimeActivity.this, MainActivity.class);

                    // CLEAR_TOP brings back an existing MainActivity and removes the activities
                    // above it rather than stacking a new copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            } catch (InterruptedException e) {
                Log.d("SynTimeActivity", "Thread error");
            }

        }
    }

    /**
     * Same 10 s spin and 0.5 s wait as stop_circle2, but it leaves the DFU flag alone and only
     * closes this screen, returning to whatever started it.
     */
    public class stop_circle implements Runnable {

        @Override
        public void run() {

            SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            settings.edit().putInt("autoTimeSynFlag", 1).commit();
            settings.edit().putInt("autoTimeSynFlag2", 1).commit();
            settings.edit().putInt("autoTimeSynFlag3", 1).commit();
            Log.d("SynTimeActivity", "stop_circle");

            try {
                rotateAnimOrange.start();
                rotateAnimWhite.start();

                Thread.sleep(10000);
                rotateAnimOrange.cancel();
                rotateAnimWhite.cancel();
                Thread.sleep(500);
                // A back press or onDestroy during the wait clears both flags, so the screen is
                // not finished a second time.
                if (flag_BTM1 == 1 || flag_BTM2 == 1) {
                    finish();

                }
            } catch (InterruptedException e) {
                Log.d("SynTimeActivity", "Thread error");
            }


        }
    }

    /**
     * Fired from the menu; starts the same connect-and-sync path as the refresh button by posting
     * message 3.
     */
    @Subscribe
    public void onEvent(MenuFragment.ShowActivityEvent event) {
        Log.i("SynTimeActivity", "should be start");
        if (isFirst) {

            isFirst = false;
            needLoadData = false;
            Message msg = new Message();
            msg.what = 3;
            ringHandler.sendMessage(msg);
        } else {
            isFirst = false;
            needLoadData = false;
            Message msg = new Message();
            msg.what = 3;
            ringHandler.sendMessage(msg);

        }

    }

    /**
     * Posted by the refresh listener; sending message 3 moves the Bluetooth work from the poster's
     * thread to the main thread.
     */
    @Subscribe
    public void onEvent(SynTimeActivityEvent event) {

        if (isFirst) {

            isFirst = false;
            needLoadData = false;
            Message msg = new Message();
            msg.what = 3;
            ringHandler.sendMessage(msg);
        } else {
            isFirst = false;
            needLoadData = false;
            Message msg = new Message();
            msg.what = 3;
            ringHandler.sendMessage(msg);

        }

    }

    /**
     * Fires every 1000 ms on the Timer thread; it passes only message code 1, and the handler
     * reads the time itself.
     */
    class clockTimerTask extends TimerTask {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 1;
            clockHandler.sendMessage(msg);
        }
    }

    /**
     * An empty marker type; only its class matters, for routing through EventBus to onEvent above.
     */
    public static class SynTimeActivityEvent {
    }
}
