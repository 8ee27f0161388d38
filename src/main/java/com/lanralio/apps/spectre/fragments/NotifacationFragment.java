/*
 * Screen fragment that lists notification entries through NotificationListAdapter and pops back to
 * the previous screen when its menu button is tapped. On API 23 and later it checks the
 * phone-state and SMS-receive permissions when the view is created. If either is missing, it sets
 * NotificationFlag to 1 in the SPECTRE preferences and requests both, plus storage write. A new
 * adapter is built for each view and released in onDestroyView.
 */
package com.lanralio.apps.spectre.fragments;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.adapters.NotificationListAdapter;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class NotifacationFragment extends Fragment {

	ImageButton btnMenu;
	ListView listView;
	NotificationListAdapter notificationListAdapter;

	/**
	 * Takes no arguments and does the same as the public constructor.
	 */
	public static NotifacationFragment newInstance() {
		return new NotifacationFragment();
	}

	public NotifacationFragment() {
	}

	// Btn Listener
	View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Pops the back stack of the activity's FragmentManager obtained through
			// getFragmentManager.
			getActivity().getFragmentManager().popBackStack();
		}
	};

	AdapterView.OnItemClickListener notificationClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		}
	};

	// Fragment LifeCycle

	public SlidingMenu mSlidingMenu;

	@Override
	public View onCreateView(LayoutInflater _inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = _inflater.inflate(R.layout.fragment_notification, container, false);

		btnMenu =(ImageButton)view.findViewById(R.id.imageButtonMenu);
		btnMenu.setOnClickListener(menuClickListener);

		listView = (ListView) view.findViewById(R.id.listView);

		// Each view creation builds a new adapter, and onDestroyView calls unregister on it, so
		// the two calls must stay paired.
		notificationListAdapter = new NotificationListAdapter(getActivity());
		listView.setAdapter(notificationListAdapter);
		listView.setOnItemClickListener(notificationClickListener);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int readPhoneStatePermission = ActivityCompat.checkSelfPermission(getContext(),
					Manifest.permission.READ_PHONE_STATE);
			int readSMSPermission = ActivityCompat.checkSelfPermission(getContext(),
					Manifest.permission.RECEIVE_SMS);
			// The request is made if either of the two checked permissions is missing. Request
			// code 100 comes back with the result in this fragment's onRequestPermissionsResult.
			if (readPhoneStatePermission != PackageManager.PERMISSION_GRANTED||readSMSPermission!=PackageManager.PERMISSION_GRANTED) {//有权限没有通过，需要申请
				SharedPreferences settings = getActivity().getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
				settings.edit().putInt("NotificationFlag",1).commit();
				requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission
						.RECEIVE_SMS,Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
			}
		}

		return view;
	}

	@Override
	public void onDestroyView() {
		// Releases the adapter built in the matching onCreateView before the view is torn down.
		notificationListAdapter.unregister();
		super.onDestroyView();
	}

}
