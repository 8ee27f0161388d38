/*
 * Lets the user enter the time the watch's hands currently show (hour 1 to 12, minute, second) and
 * sends it, together with the phone's own clock, to the watch through the shared FreebeeManager.
 * initLayout either connects to the saved MAC or reuses a live connection. FreebeeManager then
 * calls back deviceReady, noDevice or readApi, which post to loadingHandler and uiHandler so
 * dialogs and buttons change on the main looper. check_status moves from 0 (nothing sent) to 1
 * (stop command sent on the first ready event) to 2 (Set pressed), and a reply read at 2 ends the
 * screen by opening SyncTimeActivity with flags taken from the launching extras. A background
 * timer closes the screen after just under three minutes.
 */
package com.lanralio.apps.spectre.activities;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.services.BLENotificationService;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Locale;

/**
 * Registered as FreebeeManager's callback in initLayout and again in onRestart; the manager
 * reports connection and read results through getDevice, deviceReady, noDevice and readApi.
 */
public class EditTimeActivity extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback{
    ImageButton backButton;
    Button setButton;

    RelativeLayout relativeLayoutHour;
    RelativeLayout relativeLayoutMin;
    RelativeLayout relativeLayoutSec;
    TextView textViewHour;
    TextView textViewMin;
    TextView textViewSec;
    TextView textViewDes;
    TextView textViewTitle;

    ImageView imageViewWatch;

    /**
     * Value pending in an open picker dialog; it is copied into mHour, mMin or mSec only when that
     * dialog is confirmed, so Cancel leaves the shown value unchanged.
     */
    int mNumberTmpStorage = 0;
    /**
     * Watch-face time as entered by the user, starting at 10:10:30 from initLayout; the pickers
     * keep the hour in 1..12 and the minute and second in 0..59.
     */
    int mHour = 0;
    int mMin = 0;
    int mSec = 0;
    /**
     * Progress of the exchange: 0 means nothing sent yet, 1 means the stop command went out on the
     * first ready event, 2 means Set has sent the time; readApi leaves the screen only at 2.
     */
    int check_status = 0;
    /**
     * Count of noDevice retries since the last successful connection; deviceReady resets it.
     */
    int bluetoothFailcount = 0;

    NumberPicker mNumberPickerView;
    View mNumberPickerLayout;

    FreebeeManager freebeeManager;

    private ProgressDialog loadingDialog;

    /**
     * MAC address read from the SPECTRE preferences key watchMacSp; every reconnect (retries,
     * onRestart, the delayed threads) targets it.
     */
    String targetDev = "";

    /**
     * Set to 1 by supend_Thread just before its reconnect, so the next deviceReady sends the
     * sgcode command and leaves; deviceReady clears it back to 0.
     */
    int supendCommand =0;

    /** Runs stop_edit; interrupted in onDestroy. */
    Thread stopEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_time);

        initLayout();
    }

    /**
     * Runs on every onResume, so the prompt comes back each time the user returns with Bluetooth
     * still off; a device with no adapter (null) gets no prompt.
     */
    private void checkBluetooth() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If Bluetooth is available but disabled, offer to open the Bluetooth settings.
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            new AlertDialog.Builder(EditTimeActivity.this)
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

    @Override
    protected void onResume() {
        super.onResume();
        checkBluetooth();

        // Static flag shared with BLENotificationService; it is true only while this screen is
        // between onResume and onPause.
        BLENotificationService.isFront = true;
    }

    protected void onPause()
    {
        BLENotificationService.isFront = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Leaving the screen always drops the watch connection, so a return goes through
        // retrieveDevice again in onRestart.
        if(freebeeManager != null && freebeeManager.isConnect())
            freebeeManager.disconnectDevice();
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Set stays hidden until deviceReady shows it again.
        setButton.setVisibility(View.INVISIBLE);
        // The MAC is reloaded rather than reusing targetDev, so a MAC changed in preferences while
        // this screen was stopped is the one used.
        targetDev = getSharedPreferences("SPECTRE", MODE_PRIVATE).getString("watchMacSp", "");
        // FreebeeManager is obtained through getInstance, so this activity is registered as the
        // callback again before reconnecting, to route the results back here.
        freebeeManager.setCallback(this);
        freebeeManager.retrieveDevice(targetDev);
    }

    @Override
    protected void onDestroy() {
        // A closed screen is not finished again by the timeout.
        stopEdit.interrupt();
        super.onDestroy();
    }

    /**
     * 初始化lay out
     */
    void initLayout(){

        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        // Both flags are written as 1 on entry and again in readApi once the time has been set;
        // commit writes them synchronously.
        settings.edit().putInt("autoTimeSynFlag", 1).commit();
        settings.edit().putInt("autoTimeSynFlag2", 1).commit();

        setButton = (Button)findViewById(R.id.buttonSet);
        setButton.setOnClickListener(setClickListener);

        imageViewWatch = (ImageView)findViewById(R.id.imageViewWatch);

        // The launching Intent must carry an extras bundle, because fromHelp and fromDFU are read
        // from it directly here, and readApi reads the remaining flags the same way.
        Bundle extras = getIntent().getExtras();
        boolean fromHelp = extras.getBoolean("fromHelp", false);
        textViewDes = (TextView)findViewById(R.id.textViewDes);
        textViewTitle = (TextView)findViewById(R.id.textViewTitle);

        // From the help flow, the watch picture is swapped for the highlighted description text
        // and the title changes.
        if(fromHelp){
            imageViewWatch.setVisibility(View.INVISIBLE);
            textViewDes.setVisibility(View.VISIBLE);
            textViewTitle.setText(R.string.help_title_to_editTime);
        }

        // Each branch highlights a run near the end of edit_time_string with a background colour,
        // using offsets counted back from the end that differ per language. In the default branch,
        // a string of length 30 gets characters 26 to 28 highlighted, and the last character stays
        // plain because the end index is exclusive. Each translation must be at least as long as
        // its largest offset (18 for German), or setSpan gets a negative start and throws.
        Spannable wordtoSpan = new SpannableString(getResources().getString(R.string.edit_time_string));
        if(Locale.getDefault().getLanguage().equalsIgnoreCase("de"))
        {
            //德語
            wordtoSpan.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), wordtoSpan.length()-18, wordtoSpan.length()-8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }else if(Locale.getDefault().getLanguage().equalsIgnoreCase("fr"))
        {
            //法語
            wordtoSpan.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), wordtoSpan.length()-8, wordtoSpan.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }else if(Locale.getDefault().getLanguage().equalsIgnoreCase("es"))
        {
            //西班牙語
            wordtoSpan.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), wordtoSpan.length()-8, wordtoSpan.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }else if(Locale.getDefault().getLanguage().equalsIgnoreCase("pt"))
        {
            //葡萄牙語
            wordtoSpan.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), wordtoSpan.length()-8, wordtoSpan.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }else if(Locale.getDefault().getLanguage().equalsIgnoreCase("sl"))
        {
            //斯洛維尼亞
            wordtoSpan.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), wordtoSpan.length()-8, wordtoSpan.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }else if(Locale.getDefault().getLanguage().equalsIgnoreCase("nl"))
        {
            //荷蘭
            wordtoSpan.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), wordtoSpan.length()-10, wordtoSpan.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }else if(Locale.getDefault().getLanguage().equalsIgnoreCase("cs"))
        {

            wordtoSpan.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), wordtoSpan.length()-9, wordtoSpan.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }else if(Locale.getDefault().getLanguage().equalsIgnoreCase("pl"))
        {

            wordtoSpan.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), wordtoSpan.length()-6, wordtoSpan.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }else
        {
            //英文
            wordtoSpan.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), wordtoSpan.length()-4, wordtoSpan.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textViewDes.setText(wordtoSpan);



        textViewHour = (TextView)findViewById(R.id.textViewHour);
        textViewMin = (TextView)findViewById(R.id.textViewMin);
        textViewSec = (TextView)findViewById(R.id.textViewSec);

        relativeLayoutHour = (RelativeLayout)findViewById(R.id.relativeLayoutHour);
        relativeLayoutHour.setOnClickListener(hourClickListener);

        relativeLayoutMin = (RelativeLayout)findViewById(R.id.relativeLayoutMin);
        relativeLayoutMin.setOnClickListener(minClickListener);

        relativeLayoutSec = (RelativeLayout)findViewById(R.id.relativeLayoutSec);
        relativeLayoutSec.setOnClickListener(secClickListener);



        // Default watch-face time shown before the user picks anything; Set sends whatever these
        // fields hold.
        mHour = 10;
        textViewHour.setText("" + mHour);
        mMin = 10;
        textViewMin.setText("" + mMin);
        mSec = 30;
        textViewSec.setText("" + mSec);

        boolean fromDFU = extras.getBoolean("fromDFU", false);

        // Shared manager instance; setCallback makes this activity the receiver of its connection
        // and read callbacks.
        freebeeManager =FreebeeManager.getInstance(this);
        freebeeManager.setCallback(this);

        // The spinner message is queued before any connection work. So when deviceReady runs, even
        // synchronously below, its message 2 is handled after the dialog exists and can dismiss
        // it.
        Message msg = new Message();
        msg.what = 1;
        loadingHandler.sendMessage(msg);

        // Not connected: Set is hidden until deviceReady, and a connection to the saved MAC is
        // started. Already connected: the screen is treated as ready at once.
        if(!freebeeManager.isConnect())
        {
            Log.i("ku", "should be here");
            setButton.setVisibility(View.INVISIBLE);
            String deviceMac = settings.getString("watchMacSp","");
            Log.i("EditTimeActivity",deviceMac);
            targetDev=deviceMac;
            // When launched with fromDFU, the connection attempt is left to dfu_edit, which waits
            // 4 seconds, instead of starting now.
            if (fromDFU) {
                Log.i("EditTimeActivity","sleep");
                new Thread( new dfu_edit() ).start();
            }else
            freebeeManager.retrieveDevice(deviceMac);
        }else
        {
            Log.i("ku", "dont be here");
            deviceReady();
        }

        backButton = (ImageButton) findViewById(R.id.imageButtonBack);
        backButton.setOnClickListener(backClickListener);

        // With fromDFU the back button is hidden, so only the hardware back key (onBackPressed)
        // remains.
        if(fromDFU){
            backButton.setVisibility(View.INVISIBLE);
        }

        // Builds the picker view once up front; the click listeners rebuild it whenever it is
        // already attached to a dialog.
        initNumberPickerView();

        // Starts the close-after-timeout thread; onDestroy interrupts it.
        stopEdit = new Thread( new stop_edit() );
        stopEdit.start();
    }

    /**
     * Inflates a fresh picker with no parent, because each dialog needs an unattached view; the
     * listener records every scroll into mNumberTmpStorage.
     */
    private void initNumberPickerView(){
        mNumberPickerLayout = getLayoutInflater().inflate(R.layout.view_number_picker, null);
        mNumberPickerView = (NumberPicker)mNumberPickerLayout.findViewById(R.id.view_number_picker);

        mNumberPickerView.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Fires only when the value changes, which is why each click listener seeds
                // mNumberTmpStorage with the current value before showing the dialog.
                mNumberTmpStorage = newVal;
            }
        });
    }



    /**
     * Shared negative-button handler for the three picker dialogs; cancelling discards whatever
     * mNumberTmpStorage holds.
     */
    private final DialogInterface.OnClickListener mOnCancelListener
            = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    };

    /**
     * 手錶, 設置系統時間
     */
    View.OnClickListener setClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The phone clock is read at the moment of the tap, so the watch gets the current
            // second rather than the time the screen opened.
            Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int min = c.get(Calendar.MINUTE);
            int sec = c.get(Calendar.SECOND);
            // Marks that the time was sent, so the next readApi disconnects and leaves the screen.
            check_status=2;



            // Watch-face time first, then the phone's 24-hour time, each zero-padded to two ASCII
            // digits, in Locale.US so a locale with other digits does not change them. With
            // 10:10:30 picked and a phone time of 14:05:09, this sends "Z10:10:30/14:05:09", 18 bytes.
            String time_string = String.format(Locale.US, "Z%02d:%02d:%02d/%02d:%02d:%02d",
                    mHour,
                    mMin,
                    mSec,
                    hour,
                    min,
                    sec);
            byte[] freebeeTime;
            try {
                // US-ASCII is a charset every Java platform must support, so the catch is not
                // expected to run; if it did, nothing would be written and check_status would stay
                // 2.
                freebeeTime = time_string.getBytes("US-ASCII");
                // The ASCII bytes go out under api_set_time, and the watch's reply arrives through
                // readApi.
                freebeeManager.writeApi(FreebeeManager.api_set_time, freebeeTime);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * 事件, 設置小時
     */
    View.OnClickListener hourClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A view that is already inside an earlier dialog still has a parent, and adding it to
            // a new dialog would throw IllegalStateException, so a fresh picker is inflated in
            // that case.
            if(mNumberPickerLayout == null || mNumberPickerView == null || mNumberPickerLayout.getParent() != null){
                initNumberPickerView();
            }

            mNumberTmpStorage = mHour;
            // Hours run 1 to 12 to match the watch face, while the phone half of the time string
            // uses 24-hour time.
            mNumberPickerView.setMaxValue(12);
            mNumberPickerView.setMinValue(1);
            mNumberPickerView.setValue(mHour);

            new AlertDialog.Builder(EditTimeActivity.this)
                    .setView(mNumberPickerLayout)
                    .setTitle(getString(R.string.select_hour_title))
                    .setPositiveButton(R.string.confirm,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Confirm copies the pending value; if the wheel was never
                                    // moved, that value is the seeded mHour, so nothing changes.
                                    mHour = mNumberTmpStorage;
                                    textViewHour.setText("" + mHour);
                                }
                            })
                    .setNegativeButton(R.string.cancel, mOnCancelListener)
                    .create().show();

        }
    };

    /**
     * 事件, 設置分鐘
     */
    View.OnClickListener minClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mNumberPickerLayout == null || mNumberPickerView == null || mNumberPickerLayout.getParent() != null){
                initNumberPickerView();
            }

            mNumberTmpStorage = mMin;
            // Minutes span 0 to 59, with the same seed-then-confirm handling as the hour dialog.
            mNumberPickerView.setMaxValue(59);
            mNumberPickerView.setMinValue(0);
            mNumberPickerView.setValue(mMin);

            new AlertDialog.Builder(EditTimeActivity.this)
                    .setView(mNumberPickerLayout)
                    .setTitle(getString(R.string.select_min_title))
                    .setPositiveButton(R.string.confirm,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    mMin = mNumberTmpStorage;
                                    textViewMin.setText("" + mMin);
                                }
                            })
                    .setNegativeButton(R.string.cancel, mOnCancelListener)
                    .create().show();

        }
    };


    /**
     * 事件, 設置秒鐘
     */
    View.OnClickListener secClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if(mNumberPickerLayout == null || mNumberPickerView == null || mNumberPickerLayout.getParent() != null){
                initNumberPickerView();
            }

            mNumberTmpStorage = mSec;
            // Seconds use the same 0 to 59 range and pending-value handling as minutes.
            mNumberPickerView.setMaxValue(59);
            mNumberPickerView.setMinValue(0);
            mNumberPickerView.setValue(mSec);

            new AlertDialog.Builder(EditTimeActivity.this)
                    .setView(mNumberPickerLayout)
                    .setTitle(getString(R.string.select_sec_title))
                    .setPositiveButton(R.string.confirm,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    mSec = mNumberTmpStorage;
                                    textViewSec.setText("" + mSec);
                                }
                            })
                    .setNegativeButton(R.string.cancel, mOnCancelListener)
                    .create().show();
        }
    };


    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unlike onStop, this disconnects without checking isConnect, then returns to
            // SyncTimeActivity and finishes this screen.
            if(freebeeManager != null)
                freebeeManager.disconnectDevice();

            Intent intent = new Intent(EditTimeActivity.this, SyncTimeActivity.class);
            startActivity(intent);
            finish();
        }
    };


    /**
     * Created with no Looper argument during construction on the main thread, so it runs on the
     * main looper. Message 1 shows a fresh spinner, 2 handles a ready or reply event, and 3
     * handles a failed connection.
     */
    private Handler loadingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:/**load dialog**/
                    // Any spinner still shown is dismissed first, so repeated message 1 does not
                    // stack dialogs.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }

                    loadingDialog = new ProgressDialog(EditTimeActivity.this);
                    loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    loadingDialog.setMessage(getString(R.string.loading));
                    loadingDialog.setIndeterminate(true);
                    loadingDialog.setCanceledOnTouchOutside(false);
                    loadingDialog.show();
                    break;
                case 2: {/**set watch request**/
                    if (loadingDialog != null) {
                        //開始進同步時間，設成待機由main pick the time
                        if(check_status==0)
                        {
                            check_status=1;
                            String chStoping  = "6E03FF705A";
                            // The hex string is converted to bytes by hexStringToByteArray and
                            // written under api_set_time_stopWatch.
                            freebeeManager.writeApi(FreebeeManager.api_set_time_stopWatch, FreebeeManager.hexStringToByteArray(chStoping));
                        }
                        loadingDialog.dismiss();
                    }
                }
                break;
                case 3: {
                    // Retry trace: failures with the counter at 0, 1, 2 and 3 each retry and
                    // increment it, so the alert shows on the fifth failure in a row. The counter
                    // is then reset for the next try.
                    if (bluetoothFailcount == 4) {
                        if(loadingDialog != null) {
                            loadingDialog.dismiss();
                        }

                        bluetoothFailcount = 0;
                        new AlertDialog.Builder(EditTimeActivity.this)
                                .setTitle(getText(R.string.notice))
                                .setMessage(R.string.no_device_find)
                                .setPositiveButton(getText(R.string.confirm), null)
                                .show();
                    } else {
                        Log.i("EditTimeActivity", "reconnect to bluetooth " + bluetoothFailcount);
                        bluetoothFailcount++;

                        // Set is hidden again during each retry and only reappears through
                        // deviceReady.
                        setButton.setVisibility(View.INVISIBLE);
                        freebeeManager.retrieveDevice(targetDev);
                    }
                }
                break;

            }
        }
    };

    /**
     * Main-looper handler that shows Set when deviceReady posts message 1; other codes are
     * ignored.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what)
            {
                case 1:
                    setButton.setVisibility(View.VISIBLE);
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void getDevice(BluetoothDevice device) {

    }

    @Override
    public void deviceReady() {
        // A successful connection clears the retry count.
        bluetoothFailcount = 0;
        // The view changes are posted to the handlers so they run on the main looper, whatever
        // thread calls deviceReady.
        Message msg = new Message();
        msg.what = 1;
        uiHandler.sendMessage(msg);

        Message msg1 = new Message();
        msg1.what = 2;
        loadingHandler.sendMessage(msg1);

        // True only on the reconnect started by supend_Thread. That ready event then sends the
        // sgcode command, sets autoTimeSynFlagDFU and opens SyncTimeActivity with no extras.
        if(supendCommand==1)
        {
            String command  = "736731323334";
            Log.i("fa","sgcode");
            freebeeManager.writeApi(FreebeeManager.api_set_sgcode, FreebeeManager.hexStringToByteArray(command));

            // Cleared before leaving so a further ready event does not send the command again.
            supendCommand=0;

            Intent intent = new Intent(this, SyncTimeActivity.class);
            SharedPreferences settings1 = getSharedPreferences("SPECTRE",MODE_PRIVATE);
            settings1.edit().putInt("autoTimeSynFlagDFU", 1).commit();
            startActivity(intent);
            finish();


        }

    }

    @Override
    public void noDevice() {
        // Each failed connection attempt goes through message 3, where the retry count decides
        // between reconnecting and the not-found alert.
        Message msg = new Message();
        msg.what = 3;
        loadingHandler.sendMessage(msg);
    }

    @Override
    public void readApi(int code, byte[] buffer) {
        Log.i("readApi", code + " " + FreebeeManager.byteArrayToHexString(buffer));

        Message msg = new Message();
        msg.what = 2;
        // Any reply dismisses the spinner through message 2, and at check_status 0 that also sends
        // the stop command.
        loadingHandler.sendMessage(msg);

        Log.i("readApi", code + " " + FreebeeManager.byteArrayToHexString(buffer));

        for(int i=0; i<buffer.length; i++)
            Log.i("readApi " + i + " ", String.format("%2X", buffer[i]));
        // Only a reply after Set (check_status 2) ends the screen; replies before that just
        // dismiss the spinner.
        if(check_status==2) {
            // The connection is dropped before navigating; the fromSupend path reconnects
            // afterwards through supend_Thread.
            freebeeManager.disconnectDevice();
            Bundle extras = getIntent().getExtras();
            boolean fromHelp = extras.getBoolean("fromHelp", false);
            boolean fromRegister = extras.getBoolean("fromRegister", false);
            boolean fromHelp1 = extras.getBoolean("fromHelp1", false);
            boolean fromDFU = extras.getBoolean("fromDFU", false);
            boolean fromSupend =extras.getBoolean("fromSupend",false);

            SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            settings.edit().putInt("autoTimeSynFlag", 1).commit();
            settings.edit().putInt("autoTimeSynFlag2", 1).commit();
            // The checks run in order and the first true flag wins: fromSupend (only while
            // supendCommand is 0), then fromHelp, fromHelp1, fromRegister and fromDFU. With both
            // fromHelp and fromDFU set, only fromHelp is passed on and autoTimeSynFlagDFU is not
            // written.
            if(fromSupend && supendCommand==0){
                new Thread( new supend_Thread() ).start();
            }else if (fromHelp) {
                Intent intent = new Intent(this, SyncTimeActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("fromHelp", true);
                intent.putExtras(bundle);
                // If SyncTimeActivity is already in the task, CLEAR_TOP closes the activities
                // above it so it becomes the top again.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Log.i("EditTimeActivity", "fromHelp");
                startActivity(intent);
                finish();
            } else if (fromHelp1) {
                Intent intent = new Intent(this, SyncTimeActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("fromHelp1", true);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Log.i("EditTimeActivity", "fromHelp1");
                startActivity(intent);
                finish();
            } else if (fromRegister) {
                Intent intent = new Intent(this, SyncTimeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle bundle = new Bundle();
                bundle.putBoolean("fromRegister", true);
                intent.putExtras(bundle);
                Log.i("EditTimeActivity", "fromRegister");
                startActivity(intent);
                finish();
            }  else if (fromDFU) {
                Intent intent = new Intent(this, SyncTimeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("fromDFU", true);
                // Of the exits in this method, only the fromDFU one writes autoTimeSynFlagDFU;
                // deviceReady writes it on the fromSupend exit.
                settings.edit().putInt("autoTimeSynFlagDFU", 1).commit();
                Log.i("EditTimeActivity", "fromDFU");
                startActivity(intent);
                finish();
            } else {
                // With no flag set, the result matches the fromHelp exit.
                Intent intent = new Intent(this, SyncTimeActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("fromHelp", true);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Log.i("EditTimeActivity", "fromHelp");
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * True for 3 seconds after the first back press; a second press within that window moves the
     * task to the background instead of finishing.
     */
    private boolean exit = false;

    @Override
    public void onBackPressed() {
        if(exit) {
            // The activity is not finished here, so onStop disconnects, and onRestart reconnects
            // if the user comes back.
            moveTaskToBack(true);
        }
        else {
            Toast.makeText(this, R.string.press_back, Toast.LENGTH_SHORT).show();
            exit = true;

            // This Handler is created on the main thread, so the delayed reset runs there too.
            Handler handler = new Handler();

            // 延遲3秒後自動把exit設置為false
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = false;
                }
            }, 3000);
        }
    }

    /**
     * Started from readApi after the time was set and the connection dropped. It waits 1 second,
     * then marks supendCommand so that the following deviceReady sends the follow-up command.
     */
    public class supend_Thread implements Runnable {
        @Override
        public void run() {
            try {
                Thread.sleep(1000);
                Log.d("EditTimeActivity", "supend");
                supendCommand=1;
                // Called from this background thread; the outcome comes back through deviceReady
                // or noDevice.
                freebeeManager.retrieveDevice(targetDev);

            } catch (InterruptedException e) {
                Log.d("EditTimeActivity", "Thread error");
            }
        }
    }


    /**
     * 179000 ms is 2 minutes 59 seconds counted from initLayout; an interrupt from onDestroy ends
     * the sleep and skips the close.
     */
    public class stop_edit implements Runnable {
        @Override
        public void run() {
            // Closes the screen with result 777 after a fixed timeout.
            try {
                Thread.sleep(179000);

                Log.d("EditTimeActivity", "Thread finish");
                Intent intent=getIntent();
                // Returns code 777 with the launching Intent, which reaches the caller only if it
                // started this screen for a result.
                EditTimeActivity.this.setResult(777,intent);
                finish();

            } catch (InterruptedException e) {
                Log.d("EditTimeActivity", "Thread error");
            }
        }
    }
    /**
     * Used only when launched with fromDFU while not connected: it waits 4 seconds, then connects
     * to targetDev, which initLayout set before starting this thread.
     */
    public class dfu_edit implements Runnable {
        @Override
        public void run() {
            try {
                Thread.sleep(4000);

                Log.d("EditTimeActivity", "dfu_edit");
                freebeeManager.retrieveDevice(targetDev);

            } catch (InterruptedException e) {
                Log.d("EditTimeActivity", "Thread error");
            }
        }
    }
}
