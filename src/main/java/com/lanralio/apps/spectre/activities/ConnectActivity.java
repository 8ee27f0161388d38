/*
 * Scans for nearby Bluetooth watches through the FreebeeManager singleton, lists them, and pairs
 * the one the user taps with the current user. Each resume runs the rescan listener, which starts
 * a six-second scan on a Timer; found devices arrive through getDevice, and the end of the scan is
 * passed to scanHandler so the views change on the main thread. Tapping a device connects to it,
 * and deviceReady stores the device, then asks for its version. readApi answers that reply by
 * sending the user profile, and the profile reply moves on to EditTimeActivity. Three Handlers
 * carry timer and worker-thread events to the UI, sharing the isConnected flag, the device list
 * and the dialogs.
 */
package com.lanralio.apps.spectre.activities;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.adapters.ConnectDeviceListAdapter;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives scan results, readiness, failures and api replies from FreebeeManager through the
 * callback methods, registering itself as the callback in initLayout and again before every scan.
 */
public class ConnectActivity extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback{

	ImageView imageViewOrangeCoil;
	ImageView imageViewWhiteCoil;
	RelativeLayout relativeLayoutNoWatch;
	ConnectDeviceListAdapter connectDeviceListAdapter;
	ListView listView;
	ImageButton backButton;
	Button rescanButton;
	FreebeeManager freebeeManager;
	/**
	 * scanTimer is replaced on each rescan and cancelled by stopScan, so its repeating task runs
	 * only once per scan.
	 */
	Timer scanTimer,checkButtonTimer;
	Thread auto_connect_T;
	Thread progressDialogCountDownT;
	/**
	 * checkingDialog is created and dismissed by checkHandler, and loadingDialog by
	 * loadingHandler, so both are only touched on the main thread.
	 */
	private ProgressDialog checkingDialog;
	private ProgressDialog loadingDialog;
	String targetName;
	String targetMAC;
	/**
	 * Guards connectDevice so that taps, the auto_connect runnable and the retry path start at
	 * most one connection attempt at a time.
	 */
	boolean isConnected = false;
	boolean fromHelp1;
	boolean fromRegister;
	boolean isAnimationRuning = false;
	/**
	 * The adapter is given this same list instance, so clearing or adding here followed by
	 * notifyDataSetChanged redraws the rows.
	 */
	ArrayList<BluetoothDevice> listRowArray = new ArrayList<BluetoothDevice>();
	RotateAnimation rotateAnimOrange;
	RotateAnimation rotateAnimWhite;
	/**
	 * Remembered so that loadingHandler case 3 can reconnect to the same device once after a
	 * failure.
	 */
	BluetoothDevice reDevice;
	int timeCount = 0;
	/**
	 * Zero means no failed attempt yet: loadingHandler case 3 retries once while it is zero and
	 * gives up otherwise, and case 2 resets it.
	 */
	int bluetoothFailCounter = 0;
	/**
	 * Seconds left in the button countdown, written by ProgressThread on its own thread and read
	 * by checkHandler case 4.
	 */
	int total=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connect);
		initLayout();
	}

	/**
	 * Does nothing when the phone has no adapter; when Bluetooth is off, the confirm button opens
	 * the system Bluetooth settings, and because onResume calls this again, the state is checked
	 * once more on return.
	 */
	private void checkBluetooth() {
		final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		// 判斷此手機是否支援藍芽
		if (mBluetoothAdapter != null) {
			// 判斷藍芽是否開啟
			if (!mBluetoothAdapter.isEnabled()) {
				new AlertDialog.Builder(this)
						.setTitle(getText(R.string.bluetooth_access))
						.setMessage(R.string.bluetooth_enable)
						.setPositiveButton(getText(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										startActivity(new Intent(
												Settings.ACTION_BLUETOOTH_SETTINGS));
									}
								})
						.setNegativeButton(getText(R.string.cancel),
								null).show();

			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		checkBluetooth();
		if(checkingDialog!=null) {
			checkingDialog.dismiss();
			// The interrupt wakes the countdown thread from its sleep.
			progressDialogCountDownT.interrupt();
		}
		isConnected = false;
		// performClick runs rescanClickListener synchronously on this thread.
		rescanButton.performClick();
	}

	/**
	 * getExtras is dereferenced without a check, so whoever starts this activity must pass an
	 * extras bundle.
	 */
	void initLayout(){
		Bundle bundle = getIntent().getExtras();
		fromHelp1 = bundle.getBoolean("fromHelp1",false);
		fromRegister = bundle.getBoolean("fromRegister",false);
		imageViewOrangeCoil = (ImageView)findViewById(R.id.imageViewOrangeCoil);
		imageViewWhiteCoil = (ImageView)findViewById(R.id.imageViewWhiteCoil);
		relativeLayoutNoWatch = (RelativeLayout)findViewById(R.id.relativeLayoutNoWatch);
		listView = (ListView)findViewById(R.id.listView);
		rescanButton = (Button)findViewById(R.id.buttonRescan);
		rescanButton.setOnClickListener(rescanClickListener);

		freebeeManager = FreebeeManager.getInstance(this);
		freebeeManager.setCallback(this);

		connectDeviceListAdapter = new ConnectDeviceListAdapter(this, listRowArray);
		listView.setAdapter(connectDeviceListAdapter);
		listView.setOnItemClickListener(deviceItemClickListener);
		SharedPreferences settings = getSharedPreferences("SPECTRE",MODE_PRIVATE);
		settings.edit().putInt("autoTimeSynFlag",1).commit();
		timeCount = settings.getInt("TimeCount", 0);
		backButton = (ImageButton)findViewById(R.id.imageButtonBack);
		backButton.setOnClickListener(backClickListener);
	}
	
	/**
	 * Leaves for SyncTimeActivity and finishes this activity, so it is not kept on the back stack.
	 */
	View.OnClickListener backClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(
					ConnectActivity.this,
					SyncTimeActivity.class);
			startActivity(intent);
			finish();
		}
	};

	/**
	 * Any existing connection is dropped before scanning; the list and back button stay hidden
	 * until scanHandler shows them when the scan ends.
	 */
	void startScan(){
		startConnectAnimation();
		listRowArray.clear();
		freebeeManager = FreebeeManager.getInstance(this);
		freebeeManager.setCallback(this);
		if(freebeeManager.isConnect()){
			freebeeManager.disconnectDevice();
		}
		freebeeManager.startScan();
		listView.setVisibility(ListView.INVISIBLE);
		backButton.setVisibility(ImageButton.INVISIBLE);
	}

	void startConnectAnimation(){
		isAnimationRuning = true;

		// The orange coil turns -432000 degrees over 3,600,000 ms, which is 1200 turns an hour,
		// one anticlockwise turn every three seconds around the parent-relative centre.
		rotateAnimOrange=new RotateAnimation(0, -432000, Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.5f);
		rotateAnimOrange.setInterpolator(new LinearInterpolator());
		rotateAnimOrange.setDuration(60*60*1000);
		// setFillAfter keeps the coil at its last angle instead of snapping back when the
		// animation is cancelled or ends.
		rotateAnimOrange.setFillAfter(true);
		imageViewOrangeCoil.setAnimation(rotateAnimOrange);
		rotateAnimOrange.start();

		// The white coil turns 1296000 degrees in the same hour, 3600 turns, one clockwise turn
		// per second, pivoting at parent-relative 0,0.
		rotateAnimWhite=new RotateAnimation(0, 1296000, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		rotateAnimWhite.setInterpolator(new LinearInterpolator());
		rotateAnimWhite.setDuration(60*60*1000);
		rotateAnimWhite.setFillAfter(true);
		imageViewWhiteCoil.setAnimation(rotateAnimWhite);
		rotateAnimWhite.start();
	}

	/**
	 * Needs startConnectAnimation to have run first, because both animation fields are only
	 * assigned there.
	 */
	void stopConnectAnimation(){
		isAnimationRuning=false;
		rotateAnimOrange.cancel();
		rotateAnimWhite.cancel();
	}

	/**
	 * Runs on a timer thread through CheckButtonTimerTask, so closing the dialog is posted to
	 * checkHandler as message 2.
	 */
	void stopCheckButton(){
		Message msg = new Message();
		msg.what = 2;
		checkHandler.sendMessage(msg);

		isConnected=false;
		freebeeManager.disconnectDevice();
	}

	/**
	 * Called both from the scan timer thread and from a list tap; cancelling scanTimer inside the
	 * first timer run stops its repeat, and message 1 moves the view changes to the main thread.
	 */
	void stopScan(){
		freebeeManager.stopScan();
		scanTimer.cancel();

		Message msg = new Message();
		msg.what = 1;
		scanHandler.sendMessage(msg);
	}

	View.OnClickListener rescanClickListener
			= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			isConnected = false;
			relativeLayoutNoWatch.setVisibility(RelativeLayout.GONE);
			listRowArray.clear();
			connectDeviceListAdapter.notifyDataSetChanged();
			rescanButton.setVisibility(Button.GONE);
			// A timer left from an earlier scan would end this one early.
			if(scanTimer != null) scanTimer.cancel();
			scanTimer = new Timer();
			// The first run comes after 6000 ms and cancels the timer, so a scan lasts about six
			// seconds.
			scanTimer.schedule(new ScanTimerTask(), 6000 , 6000);
			startConnectAnimation();
			startScan();
		}
	};

	/**
	 * Created while the activity is constructed, so it handles messages on the main thread's
	 * looper, as do the other two Handlers.
	 */
	private Handler scanHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case 1:
					stopConnectAnimation();
					rescanButton.setVisibility(Button.VISIBLE);
					backButton.setVisibility(ImageButton.VISIBLE);
					// An empty result shows the no-watch layout, while any found device shows the
					// list.
					if(listRowArray.size()==0){
						relativeLayoutNoWatch.setVisibility(RelativeLayout.VISIBLE);
					}else if(listRowArray.size()>0){
						listView.setVisibility(View.VISIBLE);
					}
					break;
				default:
					break;
			}
		}
	};

	class ScanTimerTask extends TimerTask{
		public void run(){
			stopScan();
		}
	}
	
	class CheckButtonTimerTask extends TimerTask{
		public void run(){
			stopCheckButton();
		}
	}
	
	/**
	 * Counts total down from 60 about every 900 ms and posts message 4 each time, so the dialog
	 * text goes from 59s to 0s in about 54 s. One more tick at zero posts a final update and ends
	 * the loop.
	 */
	private class ProgressThread implements Runnable {
		static final int DONE = 0;
		static final int RUNNING = 1;

		int mState;

		@Override
		public void run() {
			mState = RUNNING;
			total = 60;
			while (mState == RUNNING) {
				try {
					Thread.sleep(900);
				} catch (InterruptedException e) {
					Log.e("ERROR", "Thread was Interrupted");
				}

				if (total > 0) {
					total--;
					Message msg = new Message();
					msg.what = 4;
					checkHandler.sendMessage(msg);
				}else{
					Message msg = new Message();
					msg.what = 4;
					checkHandler.sendMessage(msg);
					mState = DONE;
				}
			}
		}
	}

	/**
	 * Ends the scan and shows the loading dialog before acting on the tapped row.
	 */
	AdapterView.OnItemClickListener deviceItemClickListener
			= new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			stopScan();
			Message msg = new Message();
			msg.what = 1;
			loadingHandler.sendMessage(msg);
			BluetoothDevice device = listRowArray.get(position);
			reDevice = listRowArray.get(position);
			targetMAC = device.getAddress();
			targetName = device.getName();
			// A name starting with FAC skips the connection. The device is saved at once,
			// watchVersionSp is set to DFU and the user goes to SyncTimeActivity, so a null device
			// name would fail here.
			if(targetName.startsWith("FAC")){
				Bundle bundle = getIntent().getExtras();
				// The user id comes from the intent, defaulting to 0, but when opened from help it
				// is replaced by the stored USERID.
				long userId = bundle.getLong("userId", 0);
				if(fromHelp1){
					SharedPreferences settings = getSharedPreferences(
							"SPECTRE", MODE_PRIVATE);
					userId = settings.getLong("USERID", 0);
				}

				MyDBHelper dbhelper = new MyDBHelper(
						ConnectActivity.this);
				SQLiteDatabase db = dbhelper.getWritableDatabase();


				ContentValues values = new ContentValues();
				values.put("deviceMac", targetMAC);
				values.put("deviceName", targetName);
				values.put("deviceUserId", userId + "");
				// insert returns the new row id, or -1 on error, and that value is stored as the
				// user's userDeviceId in the update below.
				long deviceId = db.insert("spectre_device", null, values);

				values.clear();
				values.put("userDeviceId", deviceId + "");
				db.update("spectre_user", values, "_id=" + userId, null);

				db.close();
				dbhelper.close();

				SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
				settings.edit().putBoolean("ISREGISTER", true).putLong("USERID", userId).commit();
				settings.edit().putString("watchMacSp",targetMAC).commit();
				settings.edit().putString("watchVersionSp","DFU").commit();

				freebeeManager.disconnectDevice();

				Intent intent = new Intent( ConnectActivity.this, SyncTimeActivity.class);
				startActivity(intent);
				finish();
			}
			else
			if(!isConnected) {
				isConnected = true;
				freebeeManager.connectDevice(device);
			}
		}

	};

	/**
	 * After 300 ms it shows the loading dialog and connects to the first listed device, so the
	 * list must not be empty when it runs.
	 */
	public class auto_connect implements Runnable{

		@Override
		public void run() {
			try{
				Thread.sleep(300);
				Message msg = new Message();
				msg.what = 1;
				loadingHandler.sendMessage(msg);
				BluetoothDevice device = listRowArray.get(0);
				reDevice = listRowArray.get(0);
				targetMAC = device.getAddress();
				targetName = device.getName();
				if(!isConnected) {
					isConnected = true;
					freebeeManager.connectDevice(device);
				}
			}
			catch(InterruptedException e){
				Log.d("ConnectActivity", "Thread error");
			}
		}
		
	}

	private Handler loadingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Any earlier dialog is dismissed first, so that only one loading dialog is on
				// screen.
				case 1:
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
					loadingDialog = new ProgressDialog(
							ConnectActivity.this);
					loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					loadingDialog.setMessage(getString(R.string.loading));
					loadingDialog.setIndeterminate(true);
					loadingDialog.setCanceledOnTouchOutside(false);
					// Shows the dialog only while the activity is not finishing, because showing
					// it on a finishing activity's window can fail.
					if (!isFinishing()) {
						loadingDialog.show();
					}
					break;
				case 2:
					if (loadingDialog != null)
						loadingDialog.dismiss();
					bluetoothFailCounter = 0;
					break;
				// On the first failure the counter goes to 1 and reDevice is connected again; a
				// second failure before any success clears the list and shows the not-found alert.
				case 3:
					if (bluetoothFailCounter != 0) {
						if (loadingDialog != null)
							loadingDialog.dismiss();
						isConnected = false;
						Log.i("ConnectActivity", "case 3 cant connect");
						listRowArray.clear();
						connectDeviceListAdapter.notifyDataSetChanged();
						new AlertDialog.Builder(
								ConnectActivity.this)
								.setTitle(getText(R.string.notice))
								.setMessage(R.string.no_device_find)
								.setPositiveButton(getText(R.string.confirm),
										null).show();
					} else {
						Log.i("ConnectActivity", "case 3 cant connect re");
						bluetoothFailCounter++;
						isConnected = false;
						// isConnected was just set to false, so this branch always runs and the
						// retry always starts.
						if (!isConnected) {
							isConnected = true;
							freebeeManager.connectDevice(reDevice);
						}
					}
					break;
			}
		}
	};

	
	private Handler checkHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
					if (checkingDialog != null) {
						checkingDialog.dismiss();
					}
					checkingDialog = new ProgressDialog(
							ConnectActivity.this);
					checkingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					checkingDialog.setMessage(getString(R.string.push_button)+"...60s");
					checkingDialog.setIndeterminate(true);
					checkingDialog.setCanceledOnTouchOutside(false);
					// The countdown thread is started before the dialog is shown, and its
					// message-4 ticks rewrite the 60s text.
					progressDialogCountDownT = new Thread(new ProgressThread());
					progressDialogCountDownT.start();
					if (!isFinishing()) {
						checkingDialog.show();
					}
				break;
			case 2:
				progressDialogCountDownT.interrupt();
				if (checkingDialog != null) {
					checkingDialog.dismiss();
				}
				break;
			case 3:
				if (checkingDialog != null) {
					checkingDialog.dismiss();
				}
				isConnected = false;
				listRowArray.clear();
				connectDeviceListAdapter.notifyDataSetChanged();
				break;
			// Needs case 1 to have created checkingDialog, since the message is set without a null
			// check.
			case 4:
				checkingDialog.setMessage(getString(R.string.push_button)+"..."+total+"s");
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void getDevice(BluetoothDevice device) {
		Log.i("get Divece",device.getName());
			if(!listRowArray.contains(device)){
				listRowArray.add(device);
			}
			connectDeviceListAdapter.notifyDataSetChanged();
	}

	@Override
	public void deviceReady() {
		Log.i("ready","ready");
		Message msg = new Message();
		msg.what = 2;
		loadingHandler.sendMessage(msg);

		Bundle bundle = getIntent().getExtras();
		long userId = bundle.getLong("userId", 0);
		if(fromHelp1){
			SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
			userId = settings.getLong("USERID", 0);
		}

		MyDBHelper dbhelper = new MyDBHelper(this);
		SQLiteDatabase db = dbhelper.getWritableDatabase();


		ContentValues values = new ContentValues();
		values.put("deviceMac", targetMAC);
		values.put("deviceName", targetName);
		values.put("deviceUserId", userId + "");
		long deviceId = db.insert("spectre_device", null, values);

		values.clear();
		values.put("userDeviceId", deviceId + "");
		// The user row whose _id matches userId gets the new device id; if userId is 0 and no such
		// row exists, nothing changes.
		db.update("spectre_user", values, "_id=" + userId, null);

		db.close();
		dbhelper.close();

		SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
		settings.edit().putBoolean("ISREGISTER", true).putLong("USERID", userId).commit();
		settings.edit().putString("watchMacSp",targetMAC).commit();

		String command = "BB02005A";
		freebeeManager.writeApi(FreebeeManager.api_check_ver, FreebeeManager.hexStringToByteArray(command));
	}

	@Override
	public void noDevice() {
		Message msg = new Message();
		msg.what=3;
		loadingHandler.sendMessage(msg);
	}

	/**
	 * From help, height, weight and birthday come from the stored user row; otherwise they come
	 * from intent extras with defaults of 170, 60 and 01/01/1990.
	 */
	private void setPersonalData() {
		int height;
		int weight;
		int age;
		String birthdayStr;
		if(fromHelp1){
			SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
			long userId = settings.getLong("USERID", 0);
			MyDBHelper dbhelper = new MyDBHelper(this);
			SQLiteDatabase db = dbhelper.getReadableDatabase();
			Cursor cursor = db.rawQuery("select height,weight,birth from spectre_user where _id =?",
					new String[] {userId + ""});
			cursor.moveToFirst();
			// height and weight are stored as text, so they must parse as integers or valueOf
			// throws.
			height = Integer.valueOf(cursor.getString(0));
			weight = Integer.valueOf(cursor.getString(1));
			birthdayStr = cursor.getString(2);
			db.close();
			dbhelper.close();
			Calendar dateBirth = new GregorianCalendar();
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
			Date birthday = null;
			try {
				birthday = formatter.parse(birthdayStr);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			dateBirth.setTime(birthday);
			Calendar today = Calendar.getInstance(); // 今天
			// Example: born 15/06/1990, today 01/03/2024 gives 34; the birthday moved 34 years on
			// is 15/06/2024, still ahead of today, so the age becomes 33.
			age = today.get(Calendar.YEAR) - dateBirth.get(Calendar.YEAR);
			dateBirth.add(Calendar.YEAR, age);
			if (today.before(dateBirth)) {
				age--;
			}
		}else {
			Bundle bundle = getIntent().getExtras();
			height = bundle.getInt("height", 170);
			weight = bundle.getInt("weight", 60);
			birthdayStr = bundle.getString("birthday", "01/01/1990");
			Calendar dateBirth = new GregorianCalendar();
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
			Date birthday = null;
			try {
				birthday = formatter.parse(birthdayStr);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			dateBirth.setTime(birthday);
			Calendar today = Calendar.getInstance(); // 今天
			age = today.get(Calendar.YEAR) - dateBirth.get(Calendar.YEAR);
			dateBirth.add(Calendar.YEAR, age);
			if (today.before(dateBirth)) {
				age--;
			}
		}

		// Each value is written as at least two lowercase hex digits, so height 170, weight 60 and
		// age 33 give aa, 3c and 21. A value above 255 takes three digits and makes the command
		// longer.
		String command = "630A01"+String.format("%02x", height)+String.format("%02x", weight)+"0000"+String.format("%02x", age)+"00006D5A";
		freebeeManager.writeApi(FreebeeManager.api_set_settings, FreebeeManager.hexStringToByteArray(command));

	}

	@Override
	public void readApi(int apiCode, byte[] data) {
		// The version reply is stored and followed by the profile (setPersonalData); the reply to
		// the profile leads on to setting the hands (goNext). Any other api code is ignored.
		if(apiCode==FreebeeManager.api_check_ver){
			// The first and last four hex characters are dropped and each remaining pair becomes
			// one character, so 0102312E300304 leaves 312E30, which reads as 1.0.
			String tempString = FreebeeManager.byteArrayToHexString(data);
			String hexVerString = tempString.substring(4, tempString.length() - 4);
			StringBuilder verString = new StringBuilder();
			for (int i = 0; i < hexVerString.length(); i += 2) {
				String str = hexVerString.substring(i, i + 2);
				int ch = Integer.parseInt(str, 16);
				verString.append((char) ch);
			}
			String watchVersion = verString.toString().trim();
			Log.i("watchVersion", watchVersion);
			SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
			settings.edit().putString("watchVersionSp",watchVersion.trim()).commit();
			setPersonalData();
		}else if(apiCode==FreebeeManager.api_set_settings){
			goNext();
		}
	}

	/**
	 * Message 2 closes the loading dialog and resets the failure count before moving on. The help
	 * and register flags are passed forward, and finishing removes this screen from the back
	 * stack.
	 */
	private void goNext(){
		Message msg = new Message();
		msg.what = 2;
		loadingHandler.sendMessage(msg);
		Intent intent = new Intent( ConnectActivity.this, EditTimeActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("fromHelp1", fromHelp1);
		bundle.putBoolean("fromRegister", fromRegister);
		intent.putExtras(bundle);
		startActivity(intent);
		listRowArray.clear();
		finish();
	}
	
	private boolean exit = false;

	/**
	 * A second back press within three seconds sends the whole task to the background without
	 * finishing it; a single press only shows the hint and arms the flag.
	 */
	@Override
	public void onBackPressed() {
		if (!exit) {
			Toast.makeText(this, R.string.press_back, Toast.LENGTH_SHORT).show();
			exit = true;
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					exit = false;
				}
			}, 3000);
		} else {
			moveTaskToBack(true);
		}
	}

}
