/*
 * Lets the user choose an alarm time, weekdays and a repeat flag, and saves them in the "SPECTRE"
 * shared preferences. initLayout loads the stored values into the fields and widgets. The
 * listeners keep the fields in step with the UI. Pressing Set commits the fields together with the
 * "_b" snapshot taken at load time, sets autoTimeSynFlag to 1, posts an AlarmEvent on the default
 * EventBus and closes the screen. Each time the screen resumes it checks Bluetooth and offers to
 * open its settings if the adapter exists but is off.
 */
package com.lanralio.apps.spectre.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.managers.FreebeeManager;

import org.greenrobot.eventbus.EventBus;

/**
 * Implements the FreebeeManager callback, but only readApi acts: it disconnects and closes the
 * screen. The other three callbacks are left empty.
 */
public class AlarmActivity extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback {

    /**
     * Obtained in initLayout via getInstance(this); it is only used in readApi, where a null check
     * guards the disconnect.
     */
    FreebeeManager freebeeManager;

    Button buttonSun;
    Button buttonMon;
    Button buttonTue;
    Button buttonWed;
    Button buttonThu;
    Button buttonFri;
    Button buttonSat;
    ImageButton backButton;

    TimePicker timePicker;
    Switch switchRepeat;
    Button buttonSet;

    /**
     * Current weekday selection: true means selected and drawn light blue. The values are saved
     * under the keys "isMon" through "isSun".
     */
    Boolean isMon = false;
    Boolean isTue = false;
    Boolean isWed = false;
    Boolean isThu = false;
    Boolean isFri = false;
    Boolean isSat = false;
    Boolean isSun = false;
    /**
     * Hour of day on the picker's 0-23 scale. The 9:00 defaults are replaced in initLayout by the
     * stored values, or by the same defaults if nothing is stored.
     */
    int hour = 9;
    int min = 0;
    Boolean isRepeat = false;
    /**
     * Snapshot of the values stored before this screen opened, read from the plain keys in
     * initLayout. No listener changes them, so Set writes back exactly what was loaded, under the
     * "_b" keys.
     */
    Boolean isMon_b = false;
    Boolean isTue_b = false;
    Boolean isWed_b = false;
    Boolean isThu_b = false;
    Boolean isFri_b = false;
    Boolean isSat_b = false;
    Boolean isSun_b = false;
    int hour_b = 9;
    int min_b = 0;
    Boolean isRepeat_b = false;
    Boolean alarm_b = false;
    /**
     * Holds the system TIME_12_24 setting; only the value "24" switches the picker to 24-hour
     * view.
     */
    String strTimeFormat = "";

    public interface AlarmCallback
    {
        void openSwitch();
    }

    /**
     * Empty marker event posted after saving, so EventBus subscribers know the alarm preferences
     * changed.
     */
    public static class AlarmEvent {}
    public AlarmCallback callback;

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AlarmActivity.this.finish();
        }
    };

    /**
     * Keeps hour and min equal to whatever the picker shows, so Set saves the latest choice
     * without reading the picker.
     */
    TimePicker.OnTimeChangedListener timeChangedListener = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            hour = hourOfDay;
            min = minute;
        }
    };

    /**
     * Matches the clicked view by reference against the seven day buttons, flips that day's flag
     * and recolours it: light blue when selected, white when not. A view that is none of them is
     * ignored.
     */
    View.OnClickListener dayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Button button = (Button) view;
            if(button == buttonSun) {
                if (isSun) {
                    isSun = false;
                    button.setTextColor(getResources().getColor(R.color.white));
                }
                else {
                    isSun = true;
                    button.setTextColor(getResources().getColor(R.color.lightblue));
                }
            } else if(button == buttonMon) {
                if (isMon) {
                    isMon = false;
                    button.setTextColor(getResources().getColor(R.color.white));
                }
                else {
                    isMon = true;
                    button.setTextColor(getResources().getColor(R.color.lightblue));
                }
            } else if(button == buttonTue) {
                if (isTue) {
                    isTue = false;
                    button.setTextColor(getResources().getColor(R.color.white));
                }
                else {
                    isTue = true;
                    button.setTextColor(getResources().getColor(R.color.lightblue));
                }
            } else if(button == buttonWed) {
                if (isWed) {
                    isWed = false;
                    button.setTextColor(getResources().getColor(R.color.white));
                }
                else {
                    isWed = true;
                    button.setTextColor(getResources().getColor(R.color.lightblue));
                }
            } else if(button == buttonThu) {
                if (isThu) {
                    isThu = false;
                    button.setTextColor(getResources().getColor(R.color.white));
                }
                else {
                    isThu = true;
                    button.setTextColor(getResources().getColor(R.color.lightblue));
                }
            } else if(button == buttonFri) {
                if (isFri) {
                    isFri = false;
                    button.setTextColor(getResources().getColor(R.color.white));
                }
                else {
                    isFri = true;
                    button.setTextColor(getResources().getColor(R.color.lightblue));
                }
            } else if(button == buttonSat) {
                if (isSat) {
                    isSat = false;
                    button.setTextColor(getResources().getColor(R.color.white));
                }
                else {
                    isSat = true;
                    button.setTextColor(getResources().getColor(R.color.lightblue));
                }
            }
        }
    };

    /**
     * Writes two batches, each with a synchronous commit. The first holds the current choice and
     * always sets "alarm" to true. The second holds the snapshot. For example, if Monday was
     * stored as selected and the user deselects it, "isMon" becomes false while "isMon_b" stays
     * true.
     */
    View.OnClickListener setClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);

            settings.edit()
                    .putBoolean("isMon", isMon)
                    .putBoolean("isTue", isTue)
                    .putBoolean("isWed", isWed)
                    .putBoolean("isThu", isThu)
                    .putBoolean("isFri", isFri)
                    .putBoolean("isSat", isSat)
                    .putBoolean("isSun", isSun)
                    .putInt("hour", hour)
                    .putInt("min", min)
                    .putBoolean("isRepeat", isRepeat)
                    .putBoolean("alarm", true)
                    .commit();

            settings.edit()
                    .putBoolean("isMon_b", isMon_b)
                    .putBoolean("isTue_b", isTue_b)
                    .putBoolean("isWed_b", isWed_b)
                    .putBoolean("isThu_b", isThu_b)
                    .putBoolean("isFri_b", isFri_b)
                    .putBoolean("isSat_b", isSat_b)
                    .putBoolean("isSun_b", isSun_b)
                    .putInt("hour_b", hour_b)
                    .putInt("min_b", min_b)
                    .putBoolean("isRepeat_b", isRepeat_b)
                    .putBoolean("alarm_b", alarm_b)
                    .commit();

            // Same flag value that onCreate already stored; it is written again after the alarm
            // values.
            settings.edit().putInt("autoTimeSynFlag",1).commit();
            // Posted only after the commits have returned, so a subscriber that reads the
            // preferences sees the new values.
            EventBus.getDefault().post(new AlarmEvent());
            AlarmActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_alarm);
        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        // Sets the flag before initLayout runs, so it is 1 from the moment this screen opens, even
        // if Set is never pressed.
        settings.edit().putInt("autoTimeSynFlag",1).commit();
        initLayout();
    }

    /**
     * A null adapter means the device has no Bluetooth, and nothing is shown. If the adapter is
     * off, the dialog's confirm button opens the system Bluetooth settings, and cancel only
     * dismisses it.
     */
    private void checkBluetooth() {

        // Adapter
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Check to see if Bluetooth is enabled. If not, offer to open the Bluetooth settings
        if (null != mBluetoothAdapter) {
            if (!mBluetoothAdapter.isEnabled()) {
                new AlertDialog.Builder(this)
                        .setTitle(getText(R.string.bluetooth_access))
                        .setMessage(R.string.bluetooth_enable)
                        .setPositiveButton(getText(R.string.confirm),
                                new DialogInterface.OnClickListener() {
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
        // Runs on every resume, including the return from Bluetooth settings, so the prompt shows
        // again if Bluetooth is still off.
        super.onResume();

        // Check device support bluetooth and is it enable
        checkBluetooth();
    }

    @Override
    public void getDevice(BluetoothDevice device) {

    }

    @Override
    public void deviceReady() {
    }

    @Override
    public void noDevice() {

    }

    /**
     * apiCode and data are ignored. Any reply drops the connection and closes this screen.
     */
    @Override
    public void readApi(int apiCode, byte[] data) {
        if(freebeeManager != null) freebeeManager.disconnectDevice();
        Log.i("AlarmActivity","readApi");
        finish();

    }

    /**
     * Must run after setContentView, since every findViewById here depends on the inflated layout.
     * It binds the views, loads the stored state, then applies that state to the buttons, picker
     * and switch.
     */
    void initLayout() {

        // Create a freebee handler
        freebeeManager = FreebeeManager.getInstance(this);
        buttonSet=(Button)findViewById(R.id.buttonSet);
        buttonSet.setOnClickListener(setClickListener);


        timePicker=(TimePicker)findViewById(R.id.timePicker);
        buttonSun=(Button)findViewById(R.id.buttonSun);
        buttonSun.setOnClickListener(dayClickListener);
        buttonMon=(Button)findViewById(R.id.buttonM);
        buttonMon.setOnClickListener(dayClickListener);
        buttonTue=(Button)findViewById(R.id.buttonTue);
        buttonTue.setOnClickListener(dayClickListener);
        buttonWed=(Button)findViewById(R.id.buttonW);
        buttonWed.setOnClickListener(dayClickListener);
        buttonThu=(Button)findViewById(R.id.buttonThu);
        buttonThu.setOnClickListener(dayClickListener);
        buttonFri=(Button)findViewById(R.id.buttonF);
        buttonFri.setOnClickListener(dayClickListener);
        buttonSat=(Button)findViewById(R.id.buttonSat);
        buttonSat.setOnClickListener(dayClickListener);
        switchRepeat=(Switch)findViewById(R.id.switch1);

        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        isMon = settings.getBoolean("isMon", false);
        isTue = settings.getBoolean("isTue", false);
        isWed = settings.getBoolean("isWed", false);
        isThu = settings.getBoolean("isThu", false);
        isFri = settings.getBoolean("isFri", false);
        isSat = settings.getBoolean("isSat", false);
        isSun = settings.getBoolean("isSun", false);

        // These read the plain keys, not the "_b" keys, so the snapshot is the last saved
        // selection rather than the previous snapshot.
        isMon_b = settings.getBoolean("isMon", false);
        isTue_b = settings.getBoolean("isTue", false);
        isWed_b = settings.getBoolean("isWed", false);
        isThu_b = settings.getBoolean("isThu", false);
        isFri_b = settings.getBoolean("isFri", false);
        isSat_b = settings.getBoolean("isSat", false);
        isSun_b = settings.getBoolean("isSun", false);
        hour_b = settings.getInt("hour", 9);
        min_b = settings.getInt("min", 0);
        isRepeat_b = settings.getBoolean("isRepeat", false);
        alarm_b = settings.getBoolean("alarm", false);

        strTimeFormat = Settings.System.getString(getContentResolver(),
                Settings.System.TIME_12_24);
        // Calling equals on the literal also covers a null setting, which falls back to 12-hour
        // view.
        if("24".equals(strTimeFormat)) {
            Log.i("activity","24");
            timePicker.setIs24HourView(true);
        } else {
            timePicker.setIs24HourView(false);
        }

        // Same colour rule as dayClickListener, so the buttons show the loaded selection before
        // any click.
        if(isSun)
            buttonSun.setTextColor(getResources().getColor(R.color.lightblue));
        else
            buttonSun.setTextColor(getResources().getColor(R.color.white));

        if(isMon)
            buttonMon.setTextColor(getResources().getColor(R.color.lightblue));
        else
            buttonMon.setTextColor(getResources().getColor(R.color.white));

        if(isTue)
            buttonTue.setTextColor(getResources().getColor(R.color.lightblue));
        else
            buttonTue.setTextColor(getResources().getColor(R.color.white));

        if(isWed)
            buttonWed.setTextColor(getResources().getColor(R.color.lightblue));
        else
            buttonWed.setTextColor(getResources().getColor(R.color.white));

        if(isThu)
            buttonThu.setTextColor(getResources().getColor(R.color.lightblue));
        else
            buttonThu.setTextColor(getResources().getColor(R.color.white));

        if(isFri)
            buttonFri.setTextColor(getResources().getColor(R.color.lightblue));
        else
            buttonFri.setTextColor(getResources().getColor(R.color.white));

        if(isSat)
            buttonSat.setTextColor(getResources().getColor(R.color.lightblue));
        else
            buttonSat.setTextColor(getResources().getColor(R.color.white));

        // The listener is attached after the stored time is applied: setCurrentHour reports the
        // picker's current minute, which would overwrite min before setCurrentMinute. setCurrentHour
        // takes 0-23 even in 12-hour view, e.g. 21 shows as 9 PM.
        hour = settings.getInt("hour", 9);
        min = settings.getInt("min", 0);
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(min);
        timePicker.setOnTimeChangedListener(timeChangedListener);

        // The listener is attached before setChecked, so a change of checked state here fires it
        // and writes the same value into isRepeat.
        switchRepeat.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                isRepeat = b;
            }
        });

        isRepeat = settings.getBoolean("isRepeat", false);
        switchRepeat.setChecked(isRepeat);


        backButton = (ImageButton) findViewById(R.id.imageButtonBack);
        backButton.setOnClickListener(backClickListener);


    }

    private final DialogInterface.OnClickListener mOnCancelListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
        }
    };

    /**
     * Arms a double-press exit. The first back press shows a toast and sets exit for 3000 ms. A
     * second press within that window moves the whole task to the background instead of finishing
     * this activity. For example, presses at 0 s and 2 s leave the app, while presses at 0 s and 4
     * s just show the toast twice.
     */
    private boolean exit = false;
    @Override
    public void onBackPressed() {
        if (exit) {
            moveTaskToBack(true);
        } else {
            Toast.makeText(this, R.string.press_back,
                    Toast.LENGTH_SHORT).show();
            exit = true;
            //delay 3s
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = false;
                }
            }, 3000);
        }
    }

}
