/*
 * Side-menu fragment that shows the signed-in user's name and a battery indicator. Taps on its
 * text items either start new activities or go to the host through the callback and the sliding
 * menu. When the view is created it reads the user row from the local database and the battery
 * level from the SPECTRE preferences, then registers with EventBus. A later battery event queues
 * message 1 on uiHandler, which repeats the battery and name refresh on the handler's thread.
 * Several taps set integer flags in the same preferences file, and the host must assign
 * mSlidingMenu and the callback before the menu items are used.
 */
package com.lanralio.apps.spectre.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.activities.AccountActivity;
import com.lanralio.apps.spectre.activities.AlarmActivity;
import com.lanralio.apps.spectre.activities.EditTimeActivity;
import com.lanralio.apps.spectre.activities.NotificationActivity;
import com.lanralio.apps.spectre.utilities.MyDBHelper;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MenuFragment extends Fragment {

	/**
	 * Implemented by the host; clickMenu receives 0 from the activity item and 4 from the help
	 * item.
	 */
	public interface MenuFragmentCallback {
		public void clickMenu(int n);
	}


	/**
	 * Empty marker posted on the default EventBus after the activity item is tapped; it carries no
	 * data.
	 */
	public static class ShowActivityEvent {

	}

	/**
	 * Must be called before the activity or help items are tapped, since their listeners call
	 * callback directly.
	 */
	public void setCallback(MenuFragmentCallback _callback) {
		this.callback = _callback;
	}

	public SlidingMenu		mSlidingMenu;
	public MenuFragmentCallback 	callback;
	private ImageView           imageViewBattery;
	TextView					textViewUserName;
	TextView					textViewTimeSync;
	TextView					textViewActivity;
	TextView					textViewNotifications;
	TextView					textViewAccount;
	TextView					textViewAlarm;
	TextView					textViewHelp;
	ImageView imageViewSclock;
	private TextView            textViewBattery;
	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * constructs the fragment. onEvent hands work here so the view updates run on that thread,
	 * whatever thread posted the battery event.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					// The views are null until onCreateView assigns them, and EventBus
					// registration happens before that, so an early event does nothing.
					if (textViewBattery != null && imageViewBattery != null) {
						textViewBattery.setVisibility(View.INVISIBLE);
						imageViewBattery.setVisibility(View.INVISIBLE);
						SharedPreferences settings = getActivity().getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
						// A missing BATTERY key reads as 100. Unlike onCreateView, this path
						// leaves imageViewSclock as it was.
						int battery = settings.getInt("BATTERY", 100);
						textViewBattery.setText("");
						// Both views start hidden and only the 0 to 20 band shows them. For
						// example, 30 gives icon_battery_50 and stays hidden, 15 shows "15%" with
						// icon_battery_25, and -1 picks icon_battery_00 but stays hidden.
						if (battery > 60) {
							imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.icon_battery_100 ));
						} else if (battery > 40) {
							imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.icon_battery_75 ));
						} else if (battery > 20) {
							imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.icon_battery_50));
						} else if (battery >= 0) {
							textViewBattery.setVisibility(View.VISIBLE);
							imageViewBattery.setVisibility(View.VISIBLE);
							textViewBattery.setText(battery + "%");
							imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.icon_battery_25 ));
						} else {
							imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.icon_battery_00 ));
						}
						// USERID defaults to 0 when unset. The query reads column 0 of the first
						// row, so it expects a spectre_user row with that id.
						long userId = settings.getLong("USERID",0);
						MyDBHelper dbhelper = new MyDBHelper(getActivity());
						SQLiteDatabase db = dbhelper.getReadableDatabase();
						Cursor        cursor = db.rawQuery("select userName from spectre_user where _id =?", new String[]{""+userId});
						cursor.moveToFirst();
						String userName = cursor.getString(0);
						cursor.close();
						db.close();
						dbhelper.close();
						textViewUserName.setText(userName);
					}
					break;
				default: break;
			}
		}
	};


	public MenuFragment() {
	}

	// Btn Listener

	ImageButton btnMenu;
	View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mSlidingMenu.showContent();
		}
	};

	View.OnClickListener timeSyncClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The Bundle is empty, so EditTimeActivity receives no extras.
			Bundle bundle = new Bundle();
			Intent mainIntent = new Intent(getActivity(), EditTimeActivity.class);
			mainIntent.putExtras(bundle);
			startActivity(mainIntent);
		}
	};

	View.OnClickListener activityClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Tells the host to show item 0 and closes the menu, then resets all five preference
			// flags to 0 before posting ShowActivityEvent.
			callback.clickMenu(0);
			mSlidingMenu.showContent();
			//自动同步clock标识符
			SharedPreferences settings = getActivity().getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
			// Each flag is written with its own edit and a synchronous commit, so every write is
			// stored before the next one starts.
			settings.edit().putInt("autoTimeSynFlag",0).commit();
			settings.edit().putInt("autoTimeSynFlag2",0).commit();
			settings.edit().putInt("autoTimeSynFlag3",0).commit();
			settings.edit().putInt("autoTimeSynFlagDFU",0).commit();
			settings.edit().putInt("NotificationFlag",0).commit();
			EventBus.getDefault().post(new ShowActivityEvent());
		}
	};

	View.OnClickListener notificationsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SharedPreferences settings = getActivity().getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
			// Same five flags as the activity item, except that autoTimeSynFlag is set to 1; all
			// are committed before NotificationActivity starts.
			settings.edit().putInt("autoTimeSynFlag",1).commit();
			settings.edit().putInt("autoTimeSynFlag2",0).commit();
			settings.edit().putInt("autoTimeSynFlag3",0).commit();
			settings.edit().putInt("autoTimeSynFlagDFU",0).commit();
			settings.edit().putInt("NotificationFlag",0).commit();
			Intent mainIntent = new Intent(getActivity(), NotificationActivity.class);
			startActivity(mainIntent);
		}
	};

	View.OnClickListener helpClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Unlike the activity item, the menu closes before the host is told about item 4, and
			// only NotificationFlag is reset.
			mSlidingMenu.showContent();
			callback.clickMenu(4);
			SharedPreferences settings = getActivity().getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
			settings.edit().putInt("NotificationFlag",0).commit();
		}
	};

	View.OnClickListener accountClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Bundle bundle = new Bundle();
			Intent mainIntent = new Intent(getActivity(), AccountActivity.class);
			mainIntent.putExtras(bundle);
			startActivity(mainIntent);
		}
	};

	View.OnClickListener alarmClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent mainIntent = new Intent(getActivity(), AlarmActivity.class);
			startActivity(mainIntent);
		}
	};

	// Fragment LifeCycle

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// EventBus throws if the same subscriber registers twice, and onCreateView runs again
		// whenever the view is recreated; onDestroyView undoes this.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		View view = inflater.inflate(R.layout.fragment_menu, container, false);
		//read database
		textViewUserName =  (TextView)view.findViewById(R.id.textViewUserName);
		SharedPreferences settings = getActivity().getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        long userId = settings.getLong("USERID",0);
		String watchVersion = settings.getString("watchversion","");
		Log.i("watchVersion",watchVersion);
		MyDBHelper dbhelper = new MyDBHelper(getActivity());
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		// First lookup: the user row gives userDeviceId and userName. userDeviceId is then used as
		// the _id in spectre_device. Both lookups read the first row directly, so each id must
		// match a row.
		Cursor        cursor = db.rawQuery("select userDeviceId,userName from spectre_user where _id =?", new String[]{""+userId});
		cursor.moveToFirst();
		String userDeviceId = cursor.getString(0);
		String userName = cursor.getString(1);
		cursor.close();
		cursor = db.rawQuery("select deviceName from spectre_device where _id =?", new String[]{""+userDeviceId});
		cursor.moveToFirst();
		String deviceName = cursor.getString(0);
		cursor.close();
		db.close();
		dbhelper.close();
		textViewUserName.setText(userName);

		textViewTimeSync =  (TextView)view.findViewById(R.id.textViewTimeSync);
		textViewTimeSync.setOnClickListener(timeSyncClickListener);

		textViewActivity =  (TextView)view.findViewById(R.id.textViewActivity);
		textViewActivity.setOnClickListener(activityClickListener);

		textViewHelp =  (TextView)view.findViewById(R.id.textViewHelp);
		textViewHelp.setOnClickListener(helpClickListener);

		textViewAccount =  (TextView)view.findViewById(R.id.textViewAccount);
		textViewAccount.setOnClickListener(accountClickListener);

		textViewAlarm =  (TextView)view.findViewById(R.id.textViewAlarm);
		textViewAlarm.setOnClickListener(alarmClickListener);

		textViewNotifications =  (TextView)view.findViewById(R.id.textViewNotifications);
		textViewNotifications.setOnClickListener(notificationsClickListener);

		btnMenu = (ImageButton)view.findViewById(R.id.imageButtonMenu);
		btnMenu.setOnClickListener(menuClickListener);


		//电池
		textViewBattery = (TextView)view.findViewById(R.id.textViewBattery);
		imageViewBattery	=	(ImageView)view.findViewById(R.id.imageViewBattery);

        // Same banding as in the handler, but here the 0 to 20 band also shows imageViewSclock.
        int battery;
            battery = settings.getInt("BATTERY",100);
		textViewBattery.setText(battery+"%");
		textViewBattery.setVisibility(View.INVISIBLE);
		imageViewBattery.setVisibility(View.INVISIBLE);
		//同步（上传）动画
		imageViewSclock	=	(ImageView)view.findViewById(R.id.imageViewSclock);
		imageViewSclock.setVisibility(View.INVISIBLE);
		if (battery > 60) {
			imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.icon_battery_100 ));
		} else if (battery > 40) {
			imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.icon_battery_75 ));
		} else if (battery > 20) {
			imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.icon_battery_50));
		} else if (battery >= 0) {
			textViewBattery.setVisibility(View.VISIBLE);
			imageViewBattery.setVisibility(View.VISIBLE);
			imageViewSclock.setVisibility(View.VISIBLE);
			textViewBattery.setText(battery + "%");
			imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.icon_battery_25 ));
		} else {
			imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.icon_battery_00 ));
		}


		// Runtime permission checks apply only from API 23 on. If storage write is not granted,
		// NotificationFlag is set to 1 and the request goes out with code 100; the result comes
		// back to this fragment's onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int writePermission = ActivityCompat.checkSelfPermission(getActivity(),
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (writePermission != PackageManager.PERMISSION_GRANTED)
			{
				//有权限没有通过，需要申请
				settings.edit().putInt("NotificationFlag",1).commit();
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
			}
		}

		return view;
	}

	@Override
	public void onDestroyView() {
		// Mirrors the guarded register in onCreateView, so battery events stop being delivered
		// once the view is torn down.
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		super.onDestroyView();
	}

	/**
	 * EventBus calls this on the posting thread by default. It only queues message 1, so the view
	 * work happens in uiHandler.
	 */
	@Subscribe
	 public void onEvent(ActivityFragment.BatteryEvent event) {
		Message message = new Message();
		message.what = 1;
		uiHandler.sendMessage(message);
	 }
}
