/*
 * Shows steps, running distance or time, calories and sleep from the local spectre_record table
 * for today, the last 7 days or the last 30 days, and pulls new day records from a Bluetooth
 * device into that table. onCreateView builds the goal label arrays, deletes today's rows and
 * draws the step page. After that, the ViewPager listener, the day/week/month tabs and the mode
 * buttons redraw a page from getDBRecord (an average of positive values) and getDBRecord2 (a sum),
 * compared against a goal picked by index from those arrays. A sync starts when a
 * ShowActivityEvent arrives: ringHandler message 3 connects through FreebeeManager, and its
 * callbacks deviceReady and readApi chain one device command after another, save each reply, and
 * finish in endConnectDevice, which redraws the page. pageIndex, pickTimeIndex, runIndex and
 * sleepIndex are shared state read by every redraw and by both query helpers.
 */
package com.lanralio.apps.spectre.fragments;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.augustopicciani.drawablepageindicator.widget.DrawablePagerIndicator;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.activities.MainActivity;
import com.lanralio.apps.spectre.adapters.ActivityPageAdapter;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.utilities.MyDBHelper;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ActivityFragment extends Fragment implements FreebeeManager.FreebeeManagerCallback {
	
	/**
	 * Picker label arrays filled in onCreateView. Each stored goal is an index into one of them,
	 * never the number itself, so stepGoal 7 means minuteValues[7], the text 8000, and the ring
	 * math parses that text back into a float.
	 */
	private String[] minuteValues3;
	private String[] minuteValues4;
	private String[] minuteValues2;
	private String[] minuteValues;
	private String[] minuteValues3Mile;
	private String[] minuteValues4Plus;
	
    /**
     * Chooses the date window used by the query helpers. 0 covers rows dated today or later, 1
     * starts 6 days earlier (7 days), and 2 starts 29 days earlier (30 days). The week and month
     * rings divide by goal × 7 or goal × 30 to match.
     */
    private int pickTimeIndex = 0;//0:day 1:week 2:month
    /**
     * Kept equal to the ViewPager position by onPageSelected. getDBRecord and getDBRecord2 use it
     * to choose the database column, so it must be set before they are called.
     */
    private int pageIndex = 0;//0:step 1:run 2:calories 3:sleep
    /**
     * Read from spectre_user.userDeviceId when a connection starts, and written into any
     * spectre_record row this fragment inserts.
     */
    private long deviceId;
    private long userId;
    /**
     * Also picks the column in both query helpers: 0 reads recordRunDistance, 1 reads
     * recordRunTime.
     */
    private int runIndex = 0;//0:run distance 1:run time
    /**
     * Holds the step picker's index between the picker's change listener and the dialog's confirm
     * button. The 2, 3 and 4 variants do the same for the calories, run distance and run time
     * pickers.
     */
    private int mNumberTmpStorage = 0;
	private NumberPicker mNumberPickerView;
	private NumberPicker mNumberPickerView2;
	private NumberPicker mNumberPickerView3;
	private NumberPicker mNumberPickerView4;
	private View mNumberPickerLayout;
	private View mNumberPickerLayout2;
	private View mNumberPickerLayout3;
	private View mNumberPickerLayout4;
	/**
	 * Index into minuteValues. onCreateView replaces it from the STEPGOAL preference, whose
	 * default is index 7 (8000 steps).
	 */
	private int stepGoal = 8;
	/**
	 * Cleared by the first ShowActivityEvent.
	 */
	private boolean isFirst = true;
	/**
	 * Set just before connecting after a step goal is confirmed. deviceReady then writes the goal
	 * instead of the time and clears the flag. ShowActivityEvent also clears it, so a normal sync
	 * writes the time.
	 */
	private boolean isSetStepGoal = false;
	private int caloriesGoal = 4;
	/**
	 * Spinner shown while a connection runs. It is replaced by messages 2 and 3 and dismissed by
	 * endConnectDevice or by a second failed search.
	 */
	private ProgressDialog loadingDialog;
	private int mNumberTmpStorage2 = 0;
	/**
	 * Counts failed device searches. When noDevice fires at 0, one retry is scheduled; at 1 the
	 * no-device alert appears and the count returns to 0. endConnectDevice also resets it.
	 */
	int bluetoothFailcount = 0;
    private int runDGoal = 3;
    private int mNumberTmpStorage3 = 0;
    private int runMGoal = 3;
    private int mNumberTmpStorage4 = 0;
    /**
     * Also picks the column in getDBRecord: 1 reads recordAwakenedSleep. getDBRecord2 ignores it.
     */
    int sleepIndex = 0;//0:sleep time 1:deep sleep
	/**
	 * Midnight at the start of the current day. Both EventBus handlers refresh it, so a sync after
	 * midnight compares against the new day.
	 */
	private Date today;
	/**
	 * Midnight of the next day to request from the device. setLastIncompleteDate sets it, and each
	 * by-date reply moves it forward one day. The save methods use it as the row key.
	 */
	private Date recordDate;
    /**
     * Set from FreebeeManager.getInstance when a connection starts and null until then;
     * endConnectDevice and onDestroyView check for that.
     */
    FreebeeManager freebeeManager;
    
    /**
     * Fills the picker arrays, reads the user and distance unit, deletes today's records, wires
     * every view, then draws the step page from today's average and moves the bottom bar above a
     * navigation bar. Goal indexes are read from preferences before any label is set, because each
     * label is looked up by index.
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	//註冊EventBus
    	if(EventBus.getDefault().isRegistered(this))     EventBus.getDefault().unregister(this);
    	// EventBus throws when a subscriber that is already registered registers again, so any
    	// registration left from an earlier view is removed just above.
    	EventBus.getDefault().register(this);
		
    	//設置跑步距離選項0.5~45,間距0.5 (公里)
        minuteValues3 = new String[90];
        for (int i =0;i<90;i++){
            // (i+1)*0.5 is a double, so the labels read 0.5, 1.0, 1.5 … 45.0. Index 9 is 5.0, the
            // default run distance goal.
            minuteValues3[i] = ""+(i+1)*0.5;
        }
        
        //設置跑步時間選項5~390[5,10,...,390],間距5 
        minuteValues4 = new String[78];
        for(int i=0;i<78;i++){
        	// Values are minutes from 5 to 390, and index 9 is 50. The time ring multiplies them
        	// by 60 to compare with recordRunTime, which the screen formats as seconds.
        	minuteValues4[i] = ""+(i+1)*5;
        }

        //設置跑步時間選項的顯示文字
        minuteValues4Plus = new String[78];

        // Builds labels that match minuteValues4 entry by entry. Indexes 0 to 10 give 5min to
        // 55min, and every index c with c % 12 == 11 closes a whole hour: c = 11 gives 1hour0min
        // and c = 23 gives 2hour0min. Other entries show i hours plus (d+1)*5 minutes, so c = 12
        // is 1hour5min and c = 77 is 6hour30min, the same 390 minutes as minuteValues4[77].
        int c = 0;
        for(int i=0;i<7;i++){
        	for(int d=0;d<12;d++){
        		if(c<11){
        			minuteValues4Plus[c] = ""+(d+1)*5+"min";
        		}else if(c==11){
        			minuteValues4Plus[c] = ""+(i+1)+"hour"+"0min";
        		}else if(c%12==11){
        			minuteValues4Plus[c] = ""+(i+1)+"hour"+"0min";
        		}else{
        			minuteValues4Plus[c] = ""+(i)+"hour"+(d+1)*5+"min";
        		}
        		c++;
        		// Seven rows of twelve would make 84 labels. Both breaks stop at 78 so the array
        		// is not overrun.
        		if(c>77) break;
        	}
        	if(c>77) break;
        }
        
        //設置跑步距離選項0.5~45,間距0.5 (英里)
        minuteValues3Mile = new String[90];
        // Holds the same numbers as minuteValues3; only the suffix added on display differs, so
        // one stored index means 5.0 km or 5.0 mile depending on the unit.
        for (int i =0;i<90;i++){
            minuteValues3Mile[i] = ""+(i+1)*0.5;
        }
        
        SharedPreferences settings2 = getActivity().getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        // 0 is the fallback when no user is stored; the queries below then look up _id 0.
        userId = settings2.getLong("USERID", 0);
       
        //距離單位
		MyDBHelper dbhelper = new MyDBHelper(getActivity());
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select units from spectre_user where _id =?", new String[]{""+userId});
        cursor.moveToFirst();
        // units is stored as text. 0 selects km labels and the /1000 display, 1 selects mile
        // labels. Any other value leaves the distance goal label unset below.
        distanceUnit = Integer.valueOf(cursor.getString(0));
  		//強迫收起
  		dbhelper.close();
  		db.close();
        
        //設置卡路里選項200~3000,間距200 
        minuteValues2 = new String[15];
        for (int i =0;i<15;i++){
            // Labels 200 to 3000; the default index 4 is 1000.
            minuteValues2[i] = ""+(i+1)*200;
        }
        
        //設置步數選項,1000~65000,間距1000
        minuteValues = new String[65];
        for(int i=0;i<65;i++){
        	// Labels 1000 to 65000. The default index 7 is 8000, and index 9 is the 10000 noted in
        	// deviceReady.
        	minuteValues[i] = ""+(i+1)*1000;
        } 
        
    	today = new Date(); 
    	// Cut to 00:00:00.000 so it can equal recordDate values, which are built the same way or
    	// parsed from yyyy-MM-dd text, when readApi compares them with equals and after.
    	Calendar cal = Calendar.getInstance();
    	cal .setTime(today);

    	cal.set(Calendar.HOUR_OF_DAY, 0);
    	cal.set(Calendar.MINUTE, 0);
    	cal.set(Calendar.SECOND, 0);
    	cal.set(Calendar.MILLISECOND, 0);
    	today = cal.getTime();
    	
        //get user config
    	SharedPreferences settings = getActivity().getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        userId = settings.getLong("USERID", 0);
        
        //檢查資料庫,刪除今天的資料
        checkDatabase();

		View view = inflater.inflate(R.layout.fragment_activity, container, false);

		this.textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
		this.btnMenu = (ImageButton) view.findViewById(R.id.imageButtonMenu);
		this.btnMenu.setOnClickListener(menuClickListener);

		// 顯示圖表的欄位
        this.mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        FragmentManager fm = getChildFragmentManager();
        // The adapter is created only once for this fragment instance and uses the child fragment
        // manager, so the page fragments belong to this fragment.
        if (mAdapter == null) {
            mAdapter = new ActivityPageAdapter(fm);
        }
        this.mViewPager.setAdapter(mAdapter);
        // Redraws a page each time it is selected; ringHandler also calls it directly after a
        // sync.
        this.mViewPager.addOnPageChangeListener(pageChangeListener);
        // Bind the drawable indicator to the view pager
        DrawablePagerIndicator drawablePagerIndicator = (DrawablePagerIndicator) view.findViewById(R.id.drawableIndicator);
        drawablePagerIndicator.setViewPager(this.mViewPager);

        //顯示單位
        this.textViewDay = (TextView) view.findViewById(R.id.textViewDay);
        // Each time tab sets pickTimeIndex, restyles the three tabs and redraws only the current
        // page.
        this.textViewDay.setOnClickListener(dayClickListener);
        this.textViewWeek = (TextView) view.findViewById(R.id.textViewWeek);
        this.textViewWeek.setOnClickListener(weekClickListener);
        this.textViewMonth = (TextView) view.findViewById(R.id.textViewMonth);
        this.textViewMonth.setOnClickListener(monthClickListener);
        
        
        //設置步數的textview
        this.textViewStepGoal = (TextView) view.findViewById(R.id.textViewStepGoal);
        this.textViewStepGoal.setOnClickListener(clickStepGoal);
        
        //顯示跑步距離的按鈕
	 	this.relativeLayoutBottom = (RelativeLayout) view.findViewById(R.id.relativeLayoutBottom);
	 	this.linearLayoutStep = (LinearLayout) view.findViewById(R.id.linearLayoutStep);
	 	this.linearLayoutRun = (LinearLayout) view.findViewById(R.id.linearLayoutRun);
	 	this.buttonRunDistance = (Button) view.findViewById(R.id.buttonRunDistance);
	 	this.buttonRunDistance.setOnClickListener(runDistanceClickListener);
	 	this.buttonRunTime = (Button) view.findViewById(R.id.buttonRunTime);
	 	this.buttonRunTime.setOnClickListener(runTimeClickListener);
	 	
        //設置熱量的textview
        this.textViewCaloriesGoal = (TextView) view.findViewById(R.id.textViewCaloriesGoal);
        this.textViewCaloriesGoal.setOnClickListener(clickCaloriesGoal);
        this.linearLayoutCalories = (LinearLayout) view.findViewById(R.id.linearLayoutCalories);
        
	 	//重新整理的按鈕
        this.btn_Refresh = (ImageButton) view.findViewById(R.id.imageRefreshButton2);
        this.btn_Refresh.setOnClickListener(refreshClickListener);  
        
        
      //顯示跑步距離目標
        this.textViewRunGoalD = (TextView) view.findViewById(R.id.textViewRunGoalD);
        this.textViewRunGoalD.setOnClickListener(clickRunGoalD);
        this.textViewRunGoalM = (TextView) view.findViewById(R.id.textViewRunGoalM);
        this.textViewRunGoalM.setOnClickListener(clickRunGoalM);
        //每日目標
        this.linearLayoutRunGoalD = (LinearLayout) view.findViewById(R.id.linearLayoutRunGoalD);
        //運動時間目標
        this.linearLayoutRunGoalM = (LinearLayout) view.findViewById(R.id.linearLayoutRunGoalM);
        //左右切換
	 	this.btn_RunBack = (ImageButton) view.findViewById(R.id.imageViewRunL);
	 	this.btn_RunSet = (ImageButton) view.findViewById(R.id.imageViewRunR);
	 	// The right arrow first opens the distance goal panel. runDistanceClickListener and
	 	// runTimeClickListener later swap this listener to match the run mode.
	 	this.btn_RunSet.setOnClickListener(clickRunDset);
	 	this.btn_RunBack.setOnClickListener(clickRunBack);
	 	
	 	this.linearLayoutSleep = (LinearLayout) view.findViewById(R.id.linearLayoutSleep);
	 	this.buttonSleepTime = (Button) view.findViewById(R.id.buttonSleepTime);
	 	this.buttonDeepSleep = (Button) view.findViewById(R.id.buttonDeepSleep);
	 	//切換睡眠時間與深層睡眠，並且重畫畫面
        this.buttonSleepTime.setOnClickListener(sleepTimeClickListener);
        this.buttonDeepSleep.setOnClickListener(deepSleepClickListener);
	 	
        //顯示第一頁的資料
        this.recordDate = today;
        this.pageIndex = 0;
        this.stepGoal = settings.getInt("STEPGOAL", 7);
        // The stored value is an index, so STEPGOAL 7 shows minuteValues[7], which is 8000.
        this.textViewStepGoal.setText(minuteValues[stepGoal]);
        this.caloriesGoal = settings.getInt("CALORIESGOAL", 4);
        this.textViewCaloriesGoal.setText(minuteValues2[caloriesGoal]);
        
        this.runDGoal = settings.getInt("RUNDGOAL", 9);
        // Only units 0 and 1 set this text; any other value keeps the layout's own text.
        if(distanceUnit ==0){
        	this.textViewRunGoalD.setText(minuteValues3[runDGoal]+"km");
        }else if(distanceUnit ==1){
        	this.textViewRunGoalD.setText(minuteValues3Mile[runDGoal]+"mile");
        }
        
        this.runMGoal = settings.getInt("RUNMGOAL", 9);
        // The default index 9 shows 50min.
        this.textViewRunGoalM.setText(""+minuteValues4Plus[runMGoal]);
        
        //取出資料庫的記錄
    	int stepCount = getDBRecord();
        // pageIndex and pickTimeIndex are 0 here, so stepCount is the average of positive
        // recordStep values dated today or later. The ring shows it against the goal: 6000 steps
        // with an 8000 goal gives 0.75.
        StepFragment stepFragment = (StepFragment) mAdapter.getStepFragment();
		stepFragment.setRingView(stepCount / Float.valueOf(minuteValues[stepGoal]));
		stepFragment.setValue(stepCount+"");
        this.textViewTitle.setText(R.string.title_step);
        this.relativeLayoutBottom.setVisibility(View.VISIBLE);
        this.linearLayoutStep.setVisibility(View.VISIBLE);
        
        //初始化數字選取器
        initNumberPickerView();
        initNumberPickerView2();
        
        TextView view1 = (TextView) view.findViewById(R.id.buttonCalories);
        TextView view2 = (TextView) view.findViewById(R.id.buttonStep);
        //有虛擬導覽列時,將底部欄位移到導覽列上方
        int navigationbar_heigt = get_navigationbar_heigt();
        // The bottom bar is moved only when the height resource is positive and the detection
        // check reports a bar.
        DisplayMetrics dm = new DisplayMetrics(); 
        Log.i("navigationbar_heigt", navigationbar_heigt+"");
        Log.i("check", ""+checkDeviceHasNavigationBar(getContext()));
		Boolean havsNavigationBar = checkDeviceHasNavigationBar(getContext());
		//取得螢幕尺寸
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm); 
		// 螢幕寬度（像素）
		int vWidth = dm.widthPixels;
		// 螢幕高度（像素）
		int vHeight = dm.heightPixels;
		Log.i("screen", vWidth+","+vHeight);
		
		RelativeLayout relativeLayoutBottom = (RelativeLayout) view.findViewById(R.id.relativeLayoutBottom);
        // Places the bar by its top margin. With a 1920 px screen and a 144 px navigation bar, the
        // margin is 1920 - 144 - 66 = 1710 px. All three values are pixels, not dp.
        if(navigationbar_heigt>0&&havsNavigationBar){
        	RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			llp.setMargins(0, vHeight-navigationbar_heigt-66, 0, 0);
			relativeLayoutBottom.setLayoutParams(llp);
        }			
         
        return view;
	}
    
    private TextView textViewTitle;
    ImageButton btnMenu;
    public ViewPager mViewPager;
    private ActivityPageAdapter mAdapter;
    private TextView textViewDay;
    private TextView textViewWeek;
    private TextView textViewMonth;
    
    private TextView textViewStepGoal;//點選設定
    private RelativeLayout relativeLayoutBottom;
    private LinearLayout linearLayoutStep;
    private LinearLayout linearLayoutRun;
    private Button buttonRunDistance;
    private Button buttonRunTime;
    private TextView  textViewCaloriesGoal;//點選設定
    private LinearLayout  linearLayoutCalories;
    public SlidingMenu mSlidingMenu;
    ImageButton btn_Refresh;
    

    LinearLayout linearLayoutRunGoalD;
    LinearLayout linearLayoutRunGoalM;
    TextView textViewRunGoalD;
    TextView textViewRunGoalM;
    ImageButton btn_RunBack;
    ImageButton btn_RunSet;
    
    LinearLayout linearLayoutSleep;
    Button buttonSleepTime;
    Button buttonDeepSleep;
    
    int distanceUnit;

    /**
     * Opens a picker over minuteValues starting at the current goal. On confirm, the index is
     * stored under STEPGOAL, the ring is redrawn for the current window, and a connection is
     * started with isSetStepGoal set, so deviceReady writes the new goal to the device.
     */
    View.OnClickListener clickStepGoal = new View.OnClickListener(){

        public void onClick(View arg0){
        	// A view can have only one parent, and after an earlier dialog the layout still has
        	// one, so a fresh layout and picker are inflated. The same check guards the other
        	// three goal dialogs.
        	if (mNumberPickerLayout == null || mNumberPickerView == null || mNumberPickerLayout.getParent() != null) {
    			initNumberPickerView();
    		}
    		
	    	// 設定顯示數字
	        mNumberPickerView.setMinValue(0);
	        // NumberPicker requires at least max - min + 1 displayed values; here the range is
	        // exactly the label count.
	        mNumberPickerView.setMaxValue(minuteValues.length-1);
	        mNumberPickerView.setValue(stepGoal);
	        // Preloaded so confirming without scrolling keeps the current goal.
	        mNumberTmpStorage = stepGoal;
	        mNumberPickerView.setDisplayedValues(minuteValues);

        	new AlertDialog.Builder(getActivity()).setView(mNumberPickerLayout)
        	.setTitle(getString(R.string.activity_goal_title))
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The confirmed index is the one preloaded above, or the last one
							// reported by the picker's change listener.
							stepGoal = mNumberTmpStorage;
							textViewStepGoal.setText(minuteValues[stepGoal]);
	        				
							SharedPreferences settings = getActivity().getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
					    	settings.edit().putInt("STEPGOAL", stepGoal).commit();
					    	
							getDBRecord();
							int stepCountTotal = getDBRecord2();
							
					        StepFragment stepFragment = (StepFragment) mAdapter.getStepFragment();
					        // The day window compares against one goal. Week and month compare the
					        // sum against 7 or 30 goals, matching the windows of getDBRecord2.
					        // With a 10000 goal and 35000 steps in a week, the ring gets 0.5.
					        if(pickTimeIndex==0) stepFragment.setRingView(stepCountTotal/Float.valueOf(minuteValues[stepGoal]));
					        else if(pickTimeIndex==1) stepFragment.setRingView(stepCountTotal/(Float.valueOf(minuteValues[stepGoal])*7));
					        else if(pickTimeIndex==2) stepFragment.setRingView(stepCountTotal/(Float.valueOf(minuteValues[stepGoal])*30));
							stepFragment.setValue(stepCountTotal+"");
                    		
                    		
	                        //連線到裝置,將新的步數目標寫入
							MyDBHelper dbhelper = new MyDBHelper(getActivity());
							SQLiteDatabase db = dbhelper.getReadableDatabase();
		            		// Set before the connection so deviceReady sends the step goal rather
		            		// than the time.
		            		isSetStepGoal = true;
		                	Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[]{""+userId});
		                    cursor.moveToFirst();
		                    String deviceIdString = cursor.getString(0);
		                    deviceId = Long.valueOf(deviceIdString);
		                    cursor.close();
		                    cursor = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[]{""+deviceIdString});
	                        cursor.moveToFirst();
	                        String deviceMac = cursor.getString(0);
	                        cursor.close();
	                        db.close();
	                        dbhelper.close();
	                        freebeeManager = FreebeeManager.getInstance(getActivity());
	                        // Message 2 shows the loading dialog, and retrieveDevice later reports
	                        // through deviceReady or noDevice. If a connection is already open, it
	                        // is closed instead of a new one being started.
	                        if(!freebeeManager.isConnect()){
	                			Message msg = new Message();
	                        	msg.what = 2;
	                            ringHandler.sendMessage(msg);
	                            freebeeManager.setCallback(ActivityFragment.this);
	                            freebeeManager.retrieveDevice(deviceMac);
	                        }else{
	                			freebeeManager.disconnectDevice();
	                        }

						}
					})
					.setNegativeButton(R.string.cancel, mOnCancelListener)
					.create().show();
        }
    };
    
    
    
    //change goal
    View.OnClickListener clickRunGoalD = new View.OnClickListener(){

        // Reads the distance unit fresh from the database, then shows the picker with km or mile
        // labels. Both units share the index stored under RUNDGOAL, so changing the unit keeps the
        // same index and the same number.
        public void onClick(View arg0){
        	if (mNumberPickerLayout3 == null || mNumberPickerView3 == null || mNumberPickerLayout3.getParent() != null) {
    			initNumberPickerView3();
    		}
    		
	    	// 設定顯示數字
	        mNumberPickerView3.setMinValue(0);
	        mNumberPickerView3.setMaxValue(minuteValues3.length-1);
	        mNumberPickerView3.setValue(runDGoal);
	        mNumberTmpStorage3 = runDGoal;
	        
	  		//距離單位
	  		MyDBHelper dbhelper2 = new MyDBHelper(getActivity());
	  		SQLiteDatabase db2 = dbhelper2.getReadableDatabase();
			Cursor cursor2 = db2.rawQuery("select units from spectre_user where _id =?", new String[]{""+userId});
            cursor2.moveToFirst();
            int distanceUnit = Integer.valueOf(cursor2.getString(0));
      		//強迫收起
      		cursor2.close();
      		dbhelper2.close();
      		db2.close();
        	if(distanceUnit==0){
        		mNumberPickerView3.setDisplayedValues(minuteValues3);
    	        new AlertDialog.Builder(getActivity()).setView(mNumberPickerLayout3)
    	        .setTitle(getString(R.string.activity_goal_title))
    					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    							runDGoal = mNumberTmpStorage3;
    							textViewRunGoalD.setText(minuteValues3[runDGoal]+"km");
    							SharedPreferences settings = getActivity().getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
    					    	settings.edit().putInt("RUNDGOAL", runDGoal).commit();
    					    	
    							getDBRecord();
    					        int runCountTotal = getDBRecord2();
    							
    					        RunFragment runFragment =(RunFragment) mAdapter.getRunFragment();
    					        //距離單位
    					  		MyDBHelper dbhelper = new MyDBHelper(getActivity());
    					  		SQLiteDatabase db = dbhelper.getReadableDatabase();
    							Cursor cursor = db.rawQuery("select units from spectre_user where _id =?", new String[]{""+userId});
    				            cursor.moveToFirst();
    				            int unit = Integer.valueOf(cursor.getString(0));
    				            cursor.close();
    				            db.close();
    				            dbhelper.close();
    					        // recordRunDistance is shown divided by 1000 as km, so the km goal
    					        // is scaled by 1000 into the same unit: 3000 stored against a 5.0
    					        // goal gives 0.6.
    					        if(pickTimeIndex==0) runFragment.setRingView(runCountTotal/(Float.valueOf(minuteValues3[runDGoal])*1000));
    					        else if(pickTimeIndex==1) runFragment.setRingView(runCountTotal/(Float.valueOf(minuteValues3[runDGoal])*1000*7));
    					        else if(pickTimeIndex==2) runFragment.setRingView(runCountTotal/(Float.valueOf(minuteValues3[runDGoal])*1000*30));
    					        if(unit ==0){
    					        	runFragment.setValue(String.format("%.1f", (float)runCountTotal/1000.0 )+"km");
    					        }else{
    					        	// Miles are the stored value times 0.0006, so 3000 shows as
    					        	// 1.8 mile.
    					        	runFragment.setValue(String.format("%.1f", (float)(runCountTotal*0.0006))+"mile");
    					        }
    						}
    					})
    					.setNegativeButton(R.string.cancel, mOnCancelListener)
    					.create().show();
        	}else if(distanceUnit ==1){
        		mNumberPickerView3.setDisplayedValues(minuteValues3Mile);
    	        new AlertDialog.Builder(getActivity()).setView(mNumberPickerLayout3)
    	        .setTitle(getString(R.string.activity_goal_title))
    					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    							runDGoal = mNumberTmpStorage3;
    							textViewRunGoalD.setText(minuteValues3Mile[runDGoal]+"mile");
    							SharedPreferences settings = getActivity().getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
    					    	settings.edit().putInt("RUNDGOAL", runDGoal).commit();
    					    	
    							getDBRecord();
    					        int runCountTotal = getDBRecord2();
    							
    					        RunFragment runFragment =(RunFragment) mAdapter.getRunFragment();
    					        //距離單位
    					  		MyDBHelper dbhelper = new MyDBHelper(getActivity());
    					  		SQLiteDatabase db = dbhelper.getReadableDatabase();
    							Cursor cursor = db.rawQuery("select units from spectre_user where _id =?", new String[]{""+userId});
    				            cursor.moveToFirst();
    				            int unit = Integer.valueOf(cursor.getString(0));
    				            cursor.close();
    				            db.close();
    				            dbhelper.close();
    					        // In the mile branch both sides are miles: 3000 × 0.0006 = 1.8
    					        // against a 5.0 goal gives 0.36. The week and month forms divide
    					        // by 7 or 30 goals.
    					        if(pickTimeIndex==0) runFragment.setRingView((float)(runCountTotal*0.0006)/Float.valueOf(minuteValues3Mile[runDGoal]));
    					        else if(pickTimeIndex==1) runFragment.setRingView((float)(runCountTotal*0.0006)/(Float.valueOf(minuteValues3Mile[runDGoal])*7));
    					        else if(pickTimeIndex==2) runFragment.setRingView((float)(runCountTotal*0.0006)/(Float.valueOf(minuteValues3Mile[runDGoal])*30));
    					        // The text unit comes from the unit read just above, which is
    					        // queried again after the dialog was opened.
    					        if(unit ==0){
    					        	runFragment.setValue(String.format("%.1f", (float)runCountTotal/1000.0)+"km");
    					        }else{
    					        	runFragment.setValue(String.format("%.1f", (float)(runCountTotal*0.0006))+"mile");
    					        }
    						}
    					})
    					.setNegativeButton(R.string.cancel, mOnCancelListener)
    					.create().show();
        	}
        }
    };
    
    
    
    
  //change goal
    View.OnClickListener clickRunGoalM = new View.OnClickListener(){
    	
        // Picker indexes map to minuteValues4 minutes, while minuteValues4Plus supplies the hour
        // and minute labels. Both have 78 entries, so each index means the same duration.
        public void onClick(View arg0){
        	if (mNumberPickerLayout4 == null || mNumberPickerView4 == null || mNumberPickerLayout4.getParent() != null) {
    			initNumberPickerView4();
    		}
    		
	    	// 設定顯示數字
	        mNumberPickerView4.setMinValue(0);
	        mNumberPickerView4.setMaxValue(minuteValues4.length-1);
	        mNumberPickerView4.setValue(runMGoal);
	        mNumberTmpStorage4 = runMGoal;
	        mNumberPickerView4.setDisplayedValues(minuteValues4Plus);
        	new AlertDialog.Builder(getActivity()).setView(mNumberPickerLayout4)
        	.setTitle(getString(R.string.activity_goal_title))
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							runMGoal = mNumberTmpStorage4;
							textViewRunGoalM.setText(""+minuteValues4Plus[runMGoal]);
							SharedPreferences settings = getActivity().getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
					    	settings.edit().putInt("RUNMGOAL", runMGoal).commit();
					    	
					        getDBRecord();
					        int runCountTotal = getDBRecord2();
							
							RunFragment runFragment =(RunFragment) mAdapter.getRunFragment();

					        // The stored time is treated as seconds (see the hh:mm:ss split
					        // below), so the goal in minutes is multiplied by 60: 1800 s against
					        // the 50 min goal gives 0.6.
					        if(pickTimeIndex==0) runFragment.setRingView(runCountTotal/(Float.valueOf(minuteValues4[runMGoal])*60));
					        else if(pickTimeIndex==1) runFragment.setRingView(runCountTotal/(Float.valueOf(minuteValues4[runMGoal])*60*7));
					        else if(pickTimeIndex==2) runFragment.setRingView(runCountTotal/(Float.valueOf(minuteValues4[runMGoal])*60*30));
					        // 3725 s splits into 1 h, 2 min and 5 s and shows as 01:02:05.
					        int hour = runCountTotal/3600;
					        int minutes = (runCountTotal % 3600)/60;
					        int seconds = runCountTotal % 60;
					        String timeString = String.format("%02d:%02d:%02d", hour, minutes, seconds);
					        runFragment.setValue(timeString);
						}
					})
					.setNegativeButton(R.string.cancel, mOnCancelListener)
					.create().show();
        }
    };    

    
  //change goal
    View.OnClickListener clickCaloriesGoal = new View.OnClickListener(){

        // Same flow as the step dialog but with no device write. The index is stored under
        // CALORIESGOAL and the ring is redrawn; the number shown is the window's sum.
        public void onClick(View arg0){
        	if (mNumberPickerLayout2 == null || mNumberPickerView2 == null || mNumberPickerLayout2.getParent() != null) {
    			initNumberPickerView2();
    		}
    		
	    	// 設定顯示數字
	        mNumberPickerView2.setMinValue(0);
	        mNumberPickerView2.setMaxValue(minuteValues2.length-1);
	        
	        mNumberPickerView2.setValue(caloriesGoal);
	        mNumberTmpStorage2 = caloriesGoal;
	        
	        mNumberPickerView2.setDisplayedValues(minuteValues2);
        	new AlertDialog.Builder(getActivity()).setView(mNumberPickerLayout2)
        	.setTitle(getString(R.string.activity_goal_title))
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							caloriesGoal = mNumberTmpStorage2;
							textViewCaloriesGoal.setText(minuteValues2[caloriesGoal]);
							SharedPreferences settings = getActivity().getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
					    	settings.edit().putInt("CALORIESGOAL", caloriesGoal).commit();
					    	
							getDBRecord();
							int caloriesCountTotal = getDBRecord2();
							
					        CaloriesFragment caloriesFragment = (CaloriesFragment) mAdapter.getCaloriesFragment();
					        // 800 calories against the index 4 goal of 1000 gives 0.8.
					        if(pickTimeIndex==0) caloriesFragment.setRingView(caloriesCountTotal/Float.valueOf(minuteValues2[caloriesGoal]));
					        else if(pickTimeIndex==1) caloriesFragment.setRingView(caloriesCountTotal/(Float.valueOf(minuteValues2[caloriesGoal])*7));
					        else if(pickTimeIndex==2) caloriesFragment.setRingView(caloriesCountTotal/(Float.valueOf(minuteValues2[caloriesGoal])*30));
					        caloriesFragment.setValue(caloriesCountTotal+"");
						}
					})
					.setNegativeButton(R.string.cancel, mOnCancelListener)
					.create().show();
        }
    };    
    
    
    /**
     * Cancel action shared by all four goal dialogs. The temporary index is left as it is, and the
     * next dialog reloads it from the current goal.
     */
    private final DialogInterface.OnClickListener mOnCancelListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
		}
	};

    
    
    //顯示RundDistance
    View.OnClickListener clickRunDset = new View.OnClickListener() {
    	// Shows the distance goal panel in place of the run mode buttons and swaps the arrows, so
    	// only the back arrow is visible.
    	public void onClick(View v) {
    		linearLayoutRunGoalD.setVisibility(View.VISIBLE);
    		btn_RunBack.setVisibility(View.VISIBLE);
    		btn_RunSet.setVisibility(View.INVISIBLE);
    		linearLayoutRun.setVisibility(View.INVISIBLE);
    	}
    };
    
    //顯示RundTime
    View.OnClickListener clickRunMset = new View.OnClickListener() {
    	// Same as the distance panel but for the time goal. runTimeClickListener makes the right
    	// arrow use this listener.
    	public void onClick(View v) {
    		linearLayoutRunGoalM.setVisibility(View.VISIBLE);
    		btn_RunBack.setVisibility(View.VISIBLE);
    		btn_RunSet.setVisibility(View.INVISIBLE);
    		linearLayoutRun.setVisibility(View.INVISIBLE);
    	}
    };
    
    //回跑步資訊
    View.OnClickListener clickRunBack = new View.OnClickListener() {
    	// Hides both goal panels, so one back arrow serves either of them.
    	public void onClick(View v) {
    		linearLayoutRunGoalM.setVisibility(View.INVISIBLE);
    		linearLayoutRunGoalD.setVisibility(View.INVISIBLE);
    		btn_RunBack.setVisibility(View.INVISIBLE);
    		btn_RunSet.setVisibility(View.VISIBLE);
    		linearLayoutRun.setVisibility(View.VISIBLE);
    	}	
    };
    
    /**
     * onPageSelected hides the shared bottom views, resets the pager height to 350 dp, refreshes
     * the distance goal label from preferences, then fills and shows only the selected page's
     * views. It reads pickTimeIndex, runIndex and sleepIndex as the tabs left them.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

    	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
        public void onPageSelected(int position) {
        	// Must be set before the query helpers run below, since they choose their column from
        	// it.
        	pageIndex = position;
        	//初始化
    		linearLayoutStep.setVisibility(View.INVISIBLE);
		    linearLayoutRun.setVisibility(View.INVISIBLE);
		    relativeLayoutBottom.setVisibility(View.INVISIBLE);
		    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mViewPager.getLayoutParams();
	 		// convertDpToPixel scales by densityDpi / 160: 350 dp at 480 dpi is 1050 px.
	 		params.height = convertDpToPixel(350, getActivity());
	 		 mViewPager.setLayoutParams(params);
	 		 //距離單位
		  		MyDBHelper dbhelper2 = new MyDBHelper(getActivity());
		  		SQLiteDatabase db2 = dbhelper2.getReadableDatabase();
        		Cursor cursor2 = db2.rawQuery("select units from spectre_user where _id =?", new String[]{""+userId});
		            cursor2.moveToFirst();
		            // This local value only picks the goal label. The run case below queries the
		            // unit again for its ring and text.
		            int distanceUnit = Integer.valueOf(cursor2.getString(0));
		         //強迫收起
		         dbhelper2.close();
		         db2.close();
	         SharedPreferences settings2 = getActivity().getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
	         // This goal is read from settings again, with onCreateView's default index of 9 ("5.0").
	         int runDGoal2 = settings2.getInt("RUNDGOAL", 9);
	        if(distanceUnit ==0){
	        	textViewRunGoalD.setText(minuteValues3[runDGoal2]+"km");
	        }else if(distanceUnit ==1){
	        	textViewRunGoalD.setText(minuteValues3Mile[runDGoal2]+"mile");
	        } 
		        		 
            switch (position) {
            case 0://step
            	int stepCount = getDBRecord();
            	int stepCountTotal = getDBRecord2();
            	StepFragment stepFragment = (StepFragment) mAdapter.getStepFragment();
            	// In the day window the ring uses the average, while the number shown is the
            	// window's sum in every window.
            	if(pickTimeIndex==0) stepFragment.setRingView(stepCount/Float.valueOf(minuteValues[stepGoal]));
            		else if(pickTimeIndex==1) stepFragment.setRingView(stepCountTotal/(Float.valueOf(minuteValues[stepGoal])*7));
            		else if(pickTimeIndex==2) stepFragment.setRingView(stepCountTotal/(Float.valueOf(minuteValues[stepGoal])*30));
                stepFragment.setValue(stepCountTotal+"");
                textViewTitle.setText(R.string.title_step);
                relativeLayoutBottom.setVisibility(View.VISIBLE);
                linearLayoutStep.setVisibility(View.VISIBLE);
                linearLayoutCalories.setVisibility(View.INVISIBLE);
                linearLayoutRunGoalD.setVisibility(View.INVISIBLE);
                linearLayoutRunGoalM.setVisibility(View.INVISIBLE);
                btn_RunBack.setVisibility(View.INVISIBLE);
        		btn_RunSet.setVisibility(View.INVISIBLE);
                linearLayoutSleep.setVisibility(View.INVISIBLE);
                break;

            case 1://running
            	int runCount = getDBRecord();
            	int runCountTotal = getDBRecord2();
            	RunFragment runFragment =(RunFragment) mAdapter.getRunFragment();
            	// runIndex 0 shows distance, and the unit is read again from the database rather
            	// than from the distanceUnit field.
            	if(runIndex==0){//distance
            		//距離單位
			  		MyDBHelper dbhelper = new MyDBHelper(getActivity());
			  		SQLiteDatabase db = dbhelper.getReadableDatabase();
            		Cursor cursor = db.rawQuery("select units from spectre_user where _id =?", new String[]{""+userId});
			            cursor.moveToFirst();
			            int unit = Integer.valueOf(cursor.getString(0));
            		//強迫收起
            		db.close();
            		dbhelper.close();
            		
            		 if(unit ==0){
            			 if(pickTimeIndex==0) runFragment.setRingView(runCount/(Float.valueOf(minuteValues3[runDGoal])*1000));
             		    else if(pickTimeIndex==1) runFragment.setRingView(runCountTotal/(Float.valueOf(minuteValues3[runDGoal])*1000*7));
             		    else if(pickTimeIndex==2) runFragment.setRingView(runCountTotal/(Float.valueOf(minuteValues3[runDGoal])*1000*30));
                 	
            		 }else{
            			 if(pickTimeIndex==0) runFragment.setRingView((float)(runCount*0.0006)/Float.valueOf(minuteValues3Mile[runDGoal]));
                		    else if(pickTimeIndex==1) runFragment.setRingView((float)(runCountTotal*0.0006)/(Float.valueOf(minuteValues3Mile[runDGoal])*7));
                		    else if(pickTimeIndex==2) runFragment.setRingView((float)(runCountTotal*0.0006)/(Float.valueOf(minuteValues3Mile[runDGoal])*30));
            		 }
            		 
            		 if(unit ==0){
             		    runFragment.setValue(String.format("%.1f", (float)runCountTotal/1000.0 )+"km");
                 	}else{
                 		runFragment.setValue(String.format("%.1f", (float)(runCountTotal*0.0006))+"mile");
                 	}
            	}else{//time
            		 // Time mode: the ring compares seconds with minutes × 60, and the text splits
            		 // the sum into hh:mm:ss.
            		 if(pickTimeIndex==0) runFragment.setRingView(runCount/(Float.valueOf(minuteValues4[runMGoal])*60));
             		    else if(pickTimeIndex==1) runFragment.setRingView(runCountTotal/(Float.valueOf(minuteValues4[runMGoal])*60*7));
             		    else if(pickTimeIndex==2) runFragment.setRingView(runCountTotal/(Float.valueOf(minuteValues4[runMGoal])*60*30));
             		    int hour = runCountTotal/3600;
             	        int minutes = (runCountTotal % 3600)/60;
             	        int seconds = runCountTotal % 60;
             	        String timeString = String.format("%02d:%02d:%02d", hour, minutes, seconds);
                     runFragment.setValue(timeString);
            	}
            	textViewTitle.setText(R.string.title_run_distance);
            	relativeLayoutBottom.setVisibility(View.VISIBLE);
            	linearLayoutRun.setVisibility(View.VISIBLE);
            	linearLayoutCalories.setVisibility(View.INVISIBLE);
            	btn_RunBack.setVisibility(View.INVISIBLE);
        		btn_RunSet.setVisibility(View.VISIBLE);
        		
                linearLayoutRunGoalD.setVisibility(View.INVISIBLE);
                linearLayoutRunGoalM.setVisibility(View.INVISIBLE);
                linearLayoutSleep.setVisibility(View.INVISIBLE);
                break;

            case 2://calories
            	int caloriesCount = getDBRecord();
            	int caloriesCountTotal = getDBRecord2();
            	CaloriesFragment caloriesFragment = (CaloriesFragment) mAdapter.getCaloriesFragment();
            	SharedPreferences settings = getActivity().getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
            	// Reads CALORIESGOAL again, so the label and ring use the stored index each time
            	// this page opens.
            	caloriesGoal = settings.getInt("CALORIESGOAL", 4);
            	textViewCaloriesGoal.setText(minuteValues2[caloriesGoal]);
        		if(pickTimeIndex==0){
        		    caloriesFragment.setRingView(caloriesCount/Float.valueOf(minuteValues2[caloriesGoal]));
        		}else if(pickTimeIndex==1){
        			caloriesFragment.setRingView(caloriesCountTotal /(Float.valueOf(minuteValues2[caloriesGoal])*7));
        		}else if(pickTimeIndex==2){
        			caloriesFragment.setRingView(caloriesCountTotal /(Float.valueOf(minuteValues2[caloriesGoal])*30));
        		}
                caloriesFragment.setValue(caloriesCountTotal+"");//已燃燒熱量
                Log.i("devlog calor1", (float)caloriesCount+"");
                Log.i("devlog calor2", Float.valueOf(minuteValues2[caloriesGoal])+"");
                textViewTitle.setText(R.string.title_calories);
                
            	params = (RelativeLayout.LayoutParams) mViewPager.getLayoutParams();
    	 		params.height = convertDpToPixel(350, getActivity());
    	 		mViewPager.setLayoutParams(params);
                
                relativeLayoutBottom.setVisibility(View.VISIBLE);
            	linearLayoutCalories.setVisibility(View.VISIBLE);
            	linearLayoutRunGoalD.setVisibility(View.INVISIBLE);
                linearLayoutRunGoalM.setVisibility(View.INVISIBLE);
                btn_RunBack.setVisibility(View.INVISIBLE);
        		btn_RunSet.setVisibility(View.INVISIBLE);
        		linearLayoutSleep.setVisibility(View.INVISIBLE);
            	break;

            case 3://sleep
            	
            	// getDBRecord reads recordSleep when sleepIndex is 0 and recordAwakenedSleep when
            	// it is 1, so sleepCount follows the selected sleep mode.
            	int sleepCount = getDBRecord();
            	int hour = sleepCount/3600;
    	        int minutes = (sleepCount % 3600)/60;
    	        int seconds = sleepCount % 60;
    	        
            	SleepFragment sleepFragment = (SleepFragment) mAdapter.getSleepFragment();
            	if(sleepIndex==0){
	    	        String timeString = String.format("%02d:%02d:%02d", hour, minutes, seconds);
	            	// 28800 is 8 × 3600, so with the value shown as seconds the ring is full at
	            	// 08:00:00; 21600 gives 0.75.
	            	sleepFragment.setRingView(sleepCount/28800f);
	                sleepFragment.setValue(timeString);
	                textViewTitle.setText(R.string.title_sleep2);
            	}else{
            		String timeString = String.format("%02d:%02d:%02d", hour, minutes, seconds);
            		int dSleep = getDBSleepRecord();
	            	// Deep sleep ring: the average recordAwakenedSleep over the average positive
	            	// recordSleep from getDBSleepRecord, so 300 over 400 gives 0.75.
	            	sleepFragment.setRingView((float)sleepCount/dSleep);
	                sleepFragment.setValue(timeString);
	                textViewTitle.setText(getString(R.string.deep_sleep).toUpperCase());
            	}

            	params = (RelativeLayout.LayoutParams) mViewPager.getLayoutParams();
    	 		params.height = convertDpToPixel(350, getActivity());
    	 		mViewPager.setLayoutParams(params);
    	 		
                linearLayoutCalories.setVisibility(View.INVISIBLE);
            	linearLayoutRunGoalD.setVisibility(View.INVISIBLE);
                linearLayoutRunGoalM.setVisibility(View.INVISIBLE);
                btn_RunBack.setVisibility(View.INVISIBLE);
        		btn_RunSet.setVisibility(View.INVISIBLE);
            	relativeLayoutBottom.setVisibility(View.VISIBLE);
            	linearLayoutSleep.setVisibility(View.VISIBLE);
            	
            	break;
            }
        }
        public void onPageScrollStateChanged(int state) {
        }
    };
    

    View.OnClickListener menuClickListener = new View.OnClickListener() {
        public void onClick(View view) {
        	// mSlidingMenu is never assigned in this class; it has to be set through the public
        	// field before the menu button is pressed.
        	mSlidingMenu.showMenu();
        }
    };
    
    /**
     * Switches to the day window, where the ring uses the average and the text uses the sum.
     * Unlike onPageSelected, the run distance ring here uses the distanceUnit field read in
     * onCreateView.
     */
    View.OnClickListener dayClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            pickTimeIndex = 0;
            textViewDay.setBackgroundResource(R.drawable.gray_round_corner_left);
            textViewDay.setTextColor(getResources().getColor(R.color.black));
            textViewWeek.setBackgroundDrawable(null);
            textViewWeek.setTextColor(getResources().getColor(R.color.lightgray));
            textViewMonth.setBackgroundDrawable(null);
            textViewMonth.setTextColor(getResources().getColor(R.color.lightgray));
            switch (pageIndex) {
            case 0://step
            	int stepCount = getDBRecord();
            	int stepCountTotal = getDBRecord2();
            	StepFragment stepFragment = (StepFragment) mAdapter.getStepFragment();
                // For the day window, the average and the sum both cover only rows dated today or
                // later.
                stepFragment.setRingView(stepCount / Float.valueOf(minuteValues[stepGoal]));
                stepFragment.setValue(stepCountTotal+"");
                break;

            case 1://running
            	int runCount = getDBRecord();
            	int runCountTotal = getDBRecord2();
            	RunFragment runFragment = (RunFragment) mAdapter.getRunFragment();
            	if(runIndex==0){//distance
            		if(distanceUnit==0) runFragment.setRingView(runCount /(Float.valueOf(minuteValues3[runDGoal])*1000));
            		else runFragment.setRingView((float)(runCount*0.0006) /Float.valueOf(minuteValues3Mile[runDGoal]));
            		//距離單位
            		  		MyDBHelper dbhelper = new MyDBHelper(getActivity());
            		  		SQLiteDatabase db = dbhelper.getReadableDatabase();
            	    		Cursor cursor = db.rawQuery("select units from spectre_user where _id =?", new String[]{""+userId});
            			            cursor.moveToFirst();
            		          //強迫收起
            		          db.close();
            		          dbhelper.close();
            		          int unit = Integer.valueOf(cursor.getString(0));
            		if(unit ==0) runFragment.setValue(String.format("%.1f", (float)runCountTotal/1000.0 )+"km");
            		else runFragment.setValue(String.format("%.1f", (float)(runCountTotal*0.0006))+"mile");
            	}else{//time
            		runFragment.setRingView(runCount /(Float.valueOf(minuteValues4[runMGoal])*60));
            	    int hour = runCountTotal/3600;
            	    int minutes = (runCountTotal % 3600)/60;
            	    int seconds = runCountTotal % 60;
            	    String timeString = String.format("%02d:%02d:%02d", hour, minutes, seconds);
                    runFragment.setValue(timeString);
            	}
                break;

            case 2://calories
            	int caloriesCount = getDBRecord();
            	int caloriesCountTotal = getDBRecord2();
            	SharedPreferences settings = getActivity().getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
            	caloriesGoal = settings.getInt("CALORIESGOAL", 4);
            	textViewCaloriesGoal.setText(minuteValues2[caloriesGoal]);
            	
            	CaloriesFragment caloriesFragment = (CaloriesFragment) mAdapter.getCaloriesFragment();
            	caloriesFragment.setRingView(caloriesCount / Float.valueOf(minuteValues2[caloriesGoal]));
                caloriesFragment.setValue(caloriesCountTotal+"");
                break;

            case 3://sleep
            	int sleepCount = getDBRecord();
            	int hour = sleepCount/3600;
    	        int minutes = (sleepCount % 3600)/60;
    	        int seconds = sleepCount % 60;
    	        String timeString = String.format("%02d:%02d:%02d", hour, minutes, seconds);
    	        SleepFragment sleepFragment = (SleepFragment) mAdapter.getSleepFragment();
    	        // The time ring is drawn first and then replaced by the deep sleep ratio when
    	        // sleepIndex is 1.
    	        sleepFragment.setRingView(sleepCount /28800f);
                sleepFragment.setValue(timeString);
                if(sleepIndex==0){
	                textViewTitle.setText(R.string.title_sleep2);
            	}else{
            		int dSleep = getDBSleepRecord();
            		sleepFragment.setRingView((float)sleepCount/dSleep);
	                textViewTitle.setText(getString(R.string.deep_sleep).toUpperCase());
            	}
                break;
            }
        }
    };
    
    /**
     * Same as the day tab with pickTimeIndex 1. Rings compare the 7-day sum with seven goals, so
     * 56000 steps against 8000 × 7 gives 1.0.
     */
    View.OnClickListener weekClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            pickTimeIndex = 1;
            textViewDay.setBackgroundDrawable(null);
            textViewDay.setTextColor(getResources().getColor(R.color.lightgray));
            textViewWeek.setBackgroundResource(R.color.lightgray);
            textViewWeek.setTextColor(getResources().getColor(R.color.black));
            textViewMonth.setBackgroundDrawable(null);
            textViewMonth.setTextColor(getResources().getColor(R.color.lightgray));
            switch (pageIndex) {
            case 0://step
            	getDBRecord();
            	int stepCountTotal = getDBRecord2();
            	StepFragment stepFragment = (StepFragment) mAdapter.getStepFragment();
            	
          		// The week ring uses the sum, not the average, since the divisor already covers
          		// seven days.
          		stepFragment.setRingView(stepCountTotal/(Float.valueOf(minuteValues[stepGoal])*7));
            	stepFragment.setValue(stepCountTotal+"");
                break;

            case 1://running
            	getDBRecord();
            	int runCountTotal = getDBRecord2();
            	RunFragment runFragment = (RunFragment) mAdapter.getRunFragment();
            	if(runIndex==0){//distance
            		if(distanceUnit==0) runFragment.setRingView(runCountTotal/(Float.valueOf(minuteValues3[runDGoal])*1000*7));
            		else runFragment.setRingView((float)(runCountTotal*0.0006)/(Float.valueOf(minuteValues3Mile[runDGoal])*7));
            		//距離單位
		  		MyDBHelper dbhelper = new MyDBHelper(getActivity());
		  		SQLiteDatabase db = dbhelper.getReadableDatabase();
        		Cursor cursor = db.rawQuery("select units from spectre_user where _id =?", new String[]{""+userId});
		            cursor.moveToFirst();
		            int unit = Integer.valueOf(cursor.getString(0));
        		//強迫收起
        		db.close();
        		dbhelper.close();
            		if(unit ==0) runFragment.setValue(String.format("%.1f", (float)runCountTotal/1000.0 )+"km");
            		else runFragment.setValue(String.format("%.1f", (float)(runCountTotal*0.0006))+"mile");
            	}else{//time
            		runFragment.setRingView(runCountTotal/(Float.valueOf(minuteValues4[runMGoal])*60*7));
           	        int hour = runCountTotal/3600;
           	        int minutes = (runCountTotal % 3600)/60;
           	        int seconds = runCountTotal % 60;
           	        String timeString = String.format("%02d:%02d:%02d", hour, minutes, seconds);
                    runFragment.setValue(timeString);
            	}                break;

            case 2://calories
            	getDBRecord();
            	int caloriesCountTotal = getDBRecord2();
            	SharedPreferences settings = getActivity().getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
            	caloriesGoal = settings.getInt("CALORIESGOAL", 4);
            	textViewCaloriesGoal.setText(minuteValues2[caloriesGoal]);
            	CaloriesFragment caloriesFragment = (CaloriesFragment) mAdapter.getCaloriesFragment();
            	caloriesFragment.setRingView(caloriesCountTotal /(Float.valueOf(minuteValues2[caloriesGoal])*7));
                caloriesFragment.setValue(caloriesCountTotal+"");
                break;

            case 3://sleep
            	int sleepCount = getDBRecord();
            	int hour = sleepCount/3600;
    	        int minutes = (sleepCount % 3600)/60;
    	        int seconds = sleepCount % 60;
    	        String timeString = String.format("%02d:%02d:%02d", hour, minutes, seconds);
            	SleepFragment sleepFragment = (SleepFragment) mAdapter.getSleepFragment();
            	sleepFragment.setRingView(sleepCount /28800f);
                sleepFragment.setValue(timeString);
                if(sleepIndex==0){
	                textViewTitle.setText(R.string.title_sleep2);
            	}else{
            		int dSleep = getDBSleepRecord();
            		sleepFragment.setRingView((float)sleepCount/dSleep);
	                textViewTitle.setText(getString(R.string.deep_sleep).toUpperCase());
            	}
                break;
            }
        }
    };
    
    /**
     * pickTimeIndex 2 makes the helpers start 29 days back, a 30-day window, so rings divide by 30
     * goals: 240000 steps against 8000 × 30 gives 1.0.
     */
    View.OnClickListener monthClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            pickTimeIndex = 2;
            textViewDay.setBackgroundDrawable(null);
            textViewDay.setTextColor(getResources().getColor(R.color.lightgray));
            textViewWeek.setBackgroundDrawable(null);
            textViewWeek.setTextColor(getResources().getColor(R.color.lightgray));
            textViewMonth.setBackgroundResource(R.drawable.gray_round_corner_right);
            textViewMonth.setTextColor(getResources().getColor(R.color.black));
            switch (pageIndex) {
            case 0://step
            	getDBRecord();
            	int stepCountTotal = getDBRecord2();
            	StepFragment stepFragment = (StepFragment) mAdapter.getStepFragment();
            	
          		stepFragment.setRingView(stepCountTotal/(Float.valueOf(minuteValues[stepGoal])*30));
            	stepFragment.setValue(stepCountTotal+"");
                break;

            case 1://running
            	getDBRecord();
            	int runCountTotal = getDBRecord2();
            	RunFragment runFragment = (RunFragment) mAdapter.getRunFragment();
            	
            	if(runIndex==0){//distance
            		if(distanceUnit==0) runFragment.setRingView(runCountTotal /(Float.valueOf(minuteValues3[runDGoal])*1000*30));
            		else runFragment.setRingView((float)(runCountTotal*0.0006) /(Float.valueOf(minuteValues3Mile[runDGoal])*30));
            		//距離單位
		  		MyDBHelper dbhelper = new MyDBHelper(getActivity());
		  		SQLiteDatabase db = dbhelper.getReadableDatabase();
        		Cursor cursor = db.rawQuery("select units from spectre_user where _id =?", new String[]{""+userId});
		            cursor.moveToFirst();
		            int unit = Integer.valueOf(cursor.getString(0));
        		//強迫收起
        		db.close();
        		dbhelper.close();
            		if(unit ==0) runFragment.setValue(String.format("%.1f", (float)runCountTotal/1000.0 )+"km");
            		else runFragment.setValue(String.format("%.1f", (float)(runCountTotal*0.0006))+"mile");
            	}else{//time
            		runFragment.setRingView(runCountTotal /(Float.valueOf(minuteValues4[runMGoal])*60*30));
            	    int hour = runCountTotal/3600;
            	    int minutes = (runCountTotal % 3600)/60;
            	    int seconds = runCountTotal % 60;
            	    String timeString = String.format("%02d:%02d:%02d", hour, minutes, seconds);
                    runFragment.setValue(timeString);
            	}
                break;

            case 2://calories
            	getDBRecord();
            	int caloriesCountTotal = getDBRecord2();
            	CaloriesFragment caloriesFragment = (CaloriesFragment) mAdapter.getCaloriesFragment();
            	SharedPreferences settings = getActivity().getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
            	caloriesGoal = settings.getInt("CALORIESGOAL", 4);
            	textViewCaloriesGoal.setText(minuteValues2[caloriesGoal]);
            	caloriesFragment.setRingView(caloriesCountTotal /(Float.valueOf(minuteValues2[caloriesGoal])*30));
                caloriesFragment.setValue(caloriesCountTotal+"");
                
                break;

            case 3://sleep
            	int sleepCount = getDBRecord();
            	int hour = sleepCount/3600;
    	        int minutes = (sleepCount % 3600)/60;
    	        int seconds = sleepCount % 60;
    	        String timeString = String.format("%02d:%02d:%02d", hour, minutes, seconds);
            	SleepFragment sleepFragment = (SleepFragment) mAdapter.getSleepFragment();
            	sleepFragment.setRingView(sleepCount /28800f);
                sleepFragment.setValue(timeString);
                if(sleepIndex==0){
	                textViewTitle.setText(R.string.title_sleep2);
            	}else{
            		int dSleep = getDBSleepRecord();
            		sleepFragment.setRingView((float)sleepCount/dSleep);
	                textViewTitle.setText(getString(R.string.deep_sleep).toUpperCase());
            	}
                break;
            }
        }
    };
    
    View.OnClickListener refreshClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	// Posts the same ShowActivityEvent the menu posts; this fragment's own subscriber then
        	// starts a sync through message 3. bluetoothRe retries a failed search by clicking
        	// this button.
        	EventBus.getDefault().post(new MenuFragment.ShowActivityEvent());
        }
    };
    
    
    
    
    /**
     * Selects total sleep: the average recordSleep, drawn against 28800.
     */
    View.OnClickListener sleepTimeClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            sleepIndex=0;
            buttonSleepTime.setTextColor(getResources().getColor(R.color.white));
			buttonDeepSleep.setTextColor(getResources().getColor(R.color.lightgray));

        	int sleepCount = getDBRecord();
        	SleepFragment sleepFragment = (SleepFragment) mAdapter.getSleepFragment();
        	int hour = sleepCount/3600;
	        int minutes = (sleepCount % 3600)/60;
	        int seconds = sleepCount % 60;
	        String timeString = String.format("%02d:%02d:%02d", hour, minutes, seconds);
	        
	        sleepFragment.setRingView(sleepCount/28800f);
            sleepFragment.setValue(timeString);
            textViewTitle.setText(R.string.title_sleep2);
        }
    };
    
    
    /**
     * Selects deep sleep: the average recordAwakenedSleep, drawn as a fraction of the average
     * recordSleep.
     */
    View.OnClickListener deepSleepClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            sleepIndex=1;
            
            buttonDeepSleep.setTextColor(getResources().getColor(R.color.white));
            buttonSleepTime.setTextColor(getResources().getColor(R.color.lightgray));
        	int sleepCount = getDBRecord();
        	SleepFragment sleepFragment = (SleepFragment) mAdapter.getSleepFragment();
        	int hour = sleepCount/3600;
	        int minutes = (sleepCount % 3600)/60;
	        int seconds = sleepCount % 60;
	        String timeString = String.format("%02d:%02d:%02d", hour, minutes, seconds);
	        int dSleep = getDBSleepRecord();
	        sleepFragment.setRingView((float)sleepCount/dSleep);
            sleepFragment.setValue(timeString);
            textViewTitle.setText(getString(R.string.deep_sleep).toUpperCase());
           }
    };
    
    
    
    /**
     * Selects distance mode, points the right arrow at the distance goal panel, and redraws the
     * run ring and text. runIndex is set before the queries so they read recordRunDistance.
     */
    View.OnClickListener runDistanceClickListener = new View.OnClickListener() {
        public void onClick(View view) {
        	textViewTitle.setText(getString(R.string.run_distance).toUpperCase());
        	btn_RunSet.setOnClickListener(clickRunDset);
            runIndex=0;
            buttonRunDistance.setTextColor(getResources().getColor(R.color.white));
            buttonRunTime.setTextColor(getResources().getColor(R.color.lightgray));
        	int runCount = getDBRecord();
        	int runCountTotal = getDBRecord2();
            RunFragment runFragment = (RunFragment) mAdapter.getRunFragment();
            
            //距離單位
    		MyDBHelper dbhelper2 = new MyDBHelper(getActivity());
    		SQLiteDatabase db2 = dbhelper2.getReadableDatabase();
    		Cursor cursor2 = db2.rawQuery("select units from spectre_user where _id =?", new String[]{""+userId});
            cursor2.moveToFirst();
            int distanceUnit = Integer.valueOf(cursor2.getString(0));
      		//強迫收起
      		dbhelper2.close();
      		db2.close();
    		if(distanceUnit==0){
            	runFragment.setRingView(runCount/(Float.valueOf(minuteValues3[runDGoal])*1000));
            }else{
            	runFragment.setRingView((float)(runCount*0.0006)/Float.valueOf(minuteValues3Mile[runDGoal]));
            }
            
    		
    		
    		//距離單位
    		MyDBHelper dbhelper = new MyDBHelper(getActivity());
    		SQLiteDatabase db = dbhelper.getReadableDatabase();
    		Cursor cursor = db.rawQuery("select units from spectre_user where _id =?", new String[]{""+userId});
            cursor.moveToFirst();
            int unit = Integer.valueOf(cursor.getString(0));
      		//強迫收起
      		db.close();
      		dbhelper.close();
        	if(unit ==0){
        		runFragment.setValue(String.format("%.1f", (float)runCountTotal/1000.0 )+"km");
        	}else{
        		runFragment.setValue(String.format("%.1f", (float)(runCountTotal*0.0006))+"mile");
        	}
        }
    };
    
   

    /**
     * Selects time mode, so the queries read recordRunTime. The right arrow now opens the time
     * goal panel.
     */
    View.OnClickListener runTimeClickListener = new View.OnClickListener() {
        public void onClick(View view) {
        	textViewTitle.setText(getString(R.string.run_time).toUpperCase());
        	btn_RunSet.setOnClickListener(clickRunMset);
            runIndex=1;
            buttonRunDistance.setTextColor(getResources().getColor(R.color.lightgray));
            buttonRunTime.setTextColor(getResources().getColor(R.color.white));
        	int runCount = getDBRecord();
        	int runCountTotal = getDBRecord2();
            RunFragment runFragment = (RunFragment) mAdapter.getRunFragment();
            runFragment.setRingView(runCount/(Float.valueOf(minuteValues4[runMGoal])*60));
            
    	    int hour = runCountTotal/3600;
	        int minutes = (runCountTotal % 3600)/60;
	        int seconds = runCountTotal % 60;
	        String timeString = String.format("%02d:%02d:%02d", hour, minutes, seconds);
            runFragment.setValue(timeString);
        }
        
    };
   
    // 設置對話框的數字選取器
	private void initNumberPickerView() {
		// Inflated without a parent so the layout can be handed to a dialog through setView.
		mNumberPickerLayout = getActivity().getLayoutInflater().inflate(R.layout.view_number_picker, null);
		mNumberPickerView = (NumberPicker) mNumberPickerLayout.findViewById(R.id.view_number_picker);
		mNumberPickerView.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// Only scroll changes reach here; the dialog preloads this field with the current
				// goal before showing it.
				mNumberTmpStorage = newVal;// 設定暫存器的值為現在的值
			}
		});
	}
	
	
	/**
	 * Calories picker. Called once from onCreateView and again by clickCaloriesGoal whenever the
	 * previous layout still has a parent.
	 */
	private void initNumberPickerView2() {
		mNumberPickerLayout2 = getActivity().getLayoutInflater().inflate(R.layout.view_number_picker2, null);
		mNumberPickerView2 = (NumberPicker) mNumberPickerLayout2.findViewById(R.id.view_number_picker2);
		mNumberPickerView2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				mNumberTmpStorage2 = newVal;// 設定暫存器的值為現在的值
			}
		});
	}
	
	/**
	 * Run distance picker, first created on demand by clickRunGoalD.
	 */
	private void initNumberPickerView3() {
		mNumberPickerLayout3 = getActivity().getLayoutInflater().inflate(R.layout.view_number_picker3, null);
		mNumberPickerView3 = (NumberPicker) mNumberPickerLayout3.findViewById(R.id.view_number_picker3);
		mNumberPickerView3.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				mNumberTmpStorage3 = newVal;// 設定暫存器的值為現在的值
			}
		});
	}
	
	/**
	 * Run time picker, first created on demand by clickRunGoalM.
	 */
	private void initNumberPickerView4() {
		mNumberPickerLayout4 = getActivity().getLayoutInflater().inflate(R.layout.view_number_picker4, null);
		mNumberPickerView4 = (NumberPicker) mNumberPickerLayout4.findViewById(R.id.view_number_picker4);
		mNumberPickerView4.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				mNumberTmpStorage4 = newVal;// 設定暫存器的值為現在的值
			}
		});
	}
	
	
	
	/**
	 * Decides on each resume whether to start an automatic sync. Nothing happens while the DFU
	 * flag or the notification flag is 1.
	 */
	@Override
	public void onResume() {
		super.onResume();

        SharedPreferences settings = getActivity().getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
		int autoTimeSynFlag = settings.getInt("autoTimeSynFlag", 0);
		int autoTimeSynFlag2 = settings.getInt("autoTimeSynFlag2", 0);
		int autoTimeSynFlag3 = settings.getInt("autoTimeSynFlag3", 0);
		int autoTimeSynFlagDFU = settings.getInt("autoTimeSynFlagDFU", 0);
		int notificationFlag = settings.getInt("NotificationFlag", 0);
		
		Log.i("act autoTimeSynFlag", autoTimeSynFlag+"");
		Log.i("act autoTimeSynFlag2", autoTimeSynFlag2+"");
		Log.i("act autoTimeSynFlag3", autoTimeSynFlag3+"");
		Log.i("autoTimeSynFlagDFU", autoTimeSynFlagDFU+"");
		Log.i("notificationFlag", notificationFlag+"");
		
		if(autoTimeSynFlagDFU !=1 && notificationFlag !=1){
			// With both auto flags 0, a sync starts. Any other combination resets both flags to 0,
			// so a set flag skips exactly one automatic sync.
			if(autoTimeSynFlag== 0 && autoTimeSynFlag2 == 0){
				Log.i("ActivityFragment", "auto");
				EventBus.getDefault().post(new MenuFragment.ShowActivityEvent());
			}else if(autoTimeSynFlag2 == 1){
	            settings.edit().putInt("autoTimeSynFlag2", 0).commit();
	            settings.edit().putInt("autoTimeSynFlag", 0).commit();
		        Log.i("ActivityFragment", "clear auto flag");
			}else{
				Log.i("ActivityFragment", "not auto");
	            settings.edit().putInt("autoTimeSynFlag", 0).commit();
	            settings.edit().putInt("autoTimeSynFlag2", 0).commit();
			}
		}
	}
	
	/**
	 * Closes any open device connection and unregisters from EventBus before the view is torn
	 * down, so resume and sync events are no longer delivered to this fragment.
	 */
	@Override
    public void onDestroyView() {
    	if(freebeeManager!=null && freebeeManager.isConnect()){
    		freebeeManager.disconnectDevice();
    	}
		if(EventBus.getDefault().isRegistered(this))     EventBus.getDefault().unregister(this);
    	
        super.onDestroyView();
    }
	

	/**
	 * Returns the system navigation_bar_height dimension in pixels, or 0 when that resource is not
	 * found.
	 */
	public int get_navigationbar_heigt() {
		Resources resources = getResources();
		int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		if (resourceId > 0) {
			return resources.getDimensionPixelSize(resourceId);
		}
		return 0;
	}
	
	
	//判斷此裝置是否有虛擬導覽列
	public static boolean checkDeviceHasNavigationBar(Context context) {  
	    // Starts from the framework's config_showNavigationBar flag, then lets the
	    // qemu.hw.mainkeys system property override it: "1" means no bar and "0" means a bar.
	    // SystemProperties is reached by reflection; any exception there is ignored and the config
	    // value stands.
	    boolean hasNavigationBar = false;  
	    Resources rs = context.getResources();  
	    int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");  
	    if (id > 0) {  
	        hasNavigationBar = rs.getBoolean(id);  
	    }  
	    try {  
	        Class systemPropertiesClass = Class.forName("android.os.SystemProperties");  
	        Method m = systemPropertiesClass.getMethod("get", String.class);  
	        String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");  
	        
	        if("1".equals(navBarOverride)){  
	            hasNavigationBar = false;  
	        }else if("0".equals(navBarOverride)){  
	            hasNavigationBar = true;  
	        }  
	    } catch (Exception e) {  
	  
	    }  
	    return hasNavigationBar;  
	}
	
	
	//檢查資料庫,刪除今天的資料
    void checkDatabase(){
    	// Deletes every spectre_record row dated today or later, for any user, so the next sync
    	// fetches today's values again. Dates are yyyy-MM-dd text, which sorts in date order, so
    	// >= on the strings works as a date comparison.
    	Log.i("database", "check start");
		Date today = new Date(); 
    	Calendar cal = Calendar.getInstance();
    	cal .setTime(today);
    	cal.set(Calendar.HOUR_OF_DAY, 0);
    	cal.set(Calendar.MINUTE, 0);
    	cal.set(Calendar.SECOND, 0);
    	cal.set(Calendar.MILLISECOND, 0);
    	today = cal.getTime();

        MyDBHelper dbhelper = new MyDBHelper(getActivity());
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select _id from spectre_record where recordDate >=?", new String[]{getDateTimeString(today)});
        
        int cursorCount = cursor.getCount();
        Log.i("database", cursorCount+"");
        cursor.moveToFirst();
        // IDs are collected from the cursor first and deleted afterwards, so no delete runs while
        // the result is being read.
        ArrayList<String> idArray = new ArrayList<String>();
        for(int i =0;i<cursorCount;i++){
        	idArray.add(cursor.getString(0));
        	cursor.moveToNext();
        }

        for(int k =0;k<idArray.size();k++){
            db.delete("spectre_record", "_id="+idArray.get(k), null);
        }
        cursor.close();
        db.close();
        dbhelper.close();
    }


	/**
	 * Left empty: this fragment acts only through deviceReady, noDevice and readApi.
	 */
	@Override
	public void getDevice(BluetoothDevice device) {
		
	}

	/**
	 * First step after a connection. After a step goal change it writes the goal; otherwise it
	 * writes the current local time, and readApi's api_set_time branch carries the sync on from
	 * there.
	 */
	@Override
	public void deviceReady() {
		if(isSetStepGoal){
	 		isSetStepGoal = false;
	 		
	 		int stepGoalInt = Integer.valueOf(minuteValues[stepGoal]);//step 9 = 10000
	 		// The goal is sent as four hex digits followed by a one-byte sum. For 10000, 10000 /
	 		// 256 = 39 and 10000 % 256 = 16, so (105 + 39 + 16) % 256 = 160 and the command is
	 		// 65042710a05A. %x gives lowercase digits.
	 		String command = "6504"+String.format("%04x", stepGoalInt)
	 				+String.format("%02x", (105+(stepGoalInt/256)+(stepGoalInt%256))%256)+"5A";
	 		freebeeManager.writeApi(FreebeeManager.api_set_step_goal,FreebeeManager.hexStringToByteArray(command));
		}else{
	 		Calendar c = Calendar.getInstance();
	 		int year = c.get(Calendar.YEAR);
	 		int month = c.get(Calendar.MONTH);
	 		int day = c.get(Calendar.DAY_OF_MONTH);
	 		int hour = c.get(Calendar.HOUR_OF_DAY);
	 		int min = c.get(Calendar.MINUTE);
	 		int sec = c.get(Calendar.SECOND);
	 		// Calendar months start at 0, hence month+1. Each field is zero-padded hex, so 10
	 		// becomes 0a, and the year takes four hex digits.
	 		String command = "A0"+String.format("%04x", year)+String.format("%02x", month+1)+
	 				String.format("%02x", day)+String.format("%02x", hour)+String.format("%02x", min)+String.format("%02x", sec)+"5A";
	 		freebeeManager.writeApi(FreebeeManager.api_set_time,FreebeeManager.hexStringToByteArray(command));
 		}
	}

	/**
	 * Passes the failure to the main thread as message 4, which retries once and then shows an
	 * alert.
	 */
	@Override
	public void noDevice() {
		Message msg = new Message();
    	msg.what = 4;
        ringHandler.sendMessage(msg);
	}

	/**
	 * Runs the sync as a chain where each reply saves its data and sends the next command: set
	 * time, version, battery, day records, run records, awakened sleep, then endConnectDevice. Day
	 * and run records are fetched by date until recordDate reaches today, then once more for the
	 * current day. A step goal reply or any unknown code also ends the connection.
	 */
	@Override
	public void readApi(int apiCode, byte[] data) {
        Log.i("readApi",apiCode+" "+FreebeeManager.byteArrayToHexString(data));
        if(apiCode==FreebeeManager.api_check_ver){
	        String verString = FreebeeManager.byteArrayToHexString(data);
	        // Drops the first and last four hex digits, two bytes at each end, then turns each
	        // remaining pair into one character, so 41 becomes A. trim removes surrounding
	        // whitespace.
	        verString = verString.substring(4, verString.length()-4);
	        StringBuilder value = new StringBuilder();
            for (int i = 0; i < verString.length(); i += 2) {
                value.append((char) Integer.parseInt(verString.substring(i, i + 2), 16));
            }
	        String watchVersion = value.toString().trim();
	        Log.i("watchVersion", watchVersion);
			SharedPreferences settings = getActivity().getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
			settings.edit().putString("watchversion", watchVersion.trim()).commit();
	        getBattery();
        }else if(apiCode==FreebeeManager.api_set_time){
 			String command = "BB02005A";
 			freebeeManager.writeApi(FreebeeManager.api_check_ver,FreebeeManager.hexStringToByteArray(command));
        }else if(apiCode==FreebeeManager.api_get_battery){
        	int battery = FreebeeManager.byteArrayToInt(data,6,8);
			SharedPreferences settings = getActivity().getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
			settings.edit().putInt("BATTERY", battery).commit();
			EventBus.getDefault().post(new BatteryEvent());

        	// recordDate becomes the oldest day whose recordIsComplete is 0, or today when there
        	// is none. Days before today are then fetched one by one with getReord, and today with
        	// getReordNow.
        	setLastIncompleteDate("recordIsComplete");
        	//reocrdDate 是所需下次應取日期 today是現在日期
        	if(today.equals(recordDate)){
        		getReordNow();
        	}else if(today.after(recordDate)){
        		getReord();
        	}else{
        		endConnectDevice();
        	}
        }else if(apiCode==FreebeeManager.api_get_record_by_date){
        	// Past days are saved with recordIsComplete 1, so setLastIncompleteDate skips them
        	// next time. Today's current reading is saved with 0 and fetched again on the next
        	// sync.
        	saveRecord(data,"1");
        	//往下一天
        	Calendar cal =  Calendar.getInstance();
        	cal.setTime(recordDate);
        	// Adds one day and repeats until recordDate equals today, when getReordNow asks for
        	// the current day instead.
        	cal.add(Calendar.DAY_OF_MONTH, 1);
            recordDate = cal.getTime();
            if(today.equals(recordDate)){
        		getReordNow();
        	}else if(today.after(recordDate)){
        		getReord();
        	}else{
        		endConnectDevice();
        	}
        }else if(apiCode==FreebeeManager.api_get_record_now){
        	saveRecord(data,"0");
    		//set Run data
      	  	setLastIncompleteDate("recordRunIsComplete");
    		//reocrdDate 是所需下次應取日期 today是現在日期
        	if(today.equals(recordDate)){
        		// The run loop starts again from the oldest day with recordRunIsComplete 0,
        		// independent of the step loop.
        		getRunReordNow();
        	}else if(today.after(recordDate)){
        		getRunReord();
        	}else{
        		endConnectDevice();
        	}
        }else if(apiCode==FreebeeManager.api_get_run_record_by_date){
        	saveRunRecord(data,"1");
        	//往下一天
        	Calendar cal =  Calendar.getInstance();
        	cal.setTime(recordDate);
        	cal.add(Calendar.DAY_OF_MONTH, 1);
            recordDate = cal.getTime();
            //reocrdDate 是所需下次應取日期 today是現在日期
        	if(today.equals(recordDate)){
        		getRunReordNow();
        	}else if(today.after(recordDate)){
        		getRunReord();
        	}else{
        		endConnectDevice();
        	}
        }else if(apiCode==FreebeeManager.api_get_run_record_now){
        	// Today's run values are saved as incomplete. The awakened sleep request follows, and
        	// its reply ends the connection.
        	saveRunRecord(data,"0");
  		  	//set awakeSleep data
  		  	getAwakenedSleepNow();
        }else if(apiCode==FreebeeManager.api_get_awakened){
  		  	Log.i("api_get_awakened", data.toString());
        	// recordDate is still today here, after the run loop ended on it, so the awakened
        	// value goes into today's row.
        	saveAwakenedRecord(data,"0");
        	endConnectDevice();
        }else if(apiCode==FreebeeManager.api_set_step_goal){
        	endConnectDevice();
        }else{
        	endConnectDevice();
        }
	}
	
    /**
     * Average of positive recordSleep over the same window as getDBRecord, whatever the page or
     * sleep mode; the deep sleep ring divides by it. Returns 0 when no row matches, because AVG
     * then gives null.
     */
    private int getDBSleepRecord(){
    	int stepCount = 0;
    	Calendar cal = Calendar.getInstance();
    	cal .setTime(today);
    	cal.set(Calendar.HOUR_OF_DAY, 0);
    	cal.set(Calendar.MINUTE, 0);
    	cal.set(Calendar.SECOND, 0);
    	cal.set(Calendar.MILLISECOND, 0);
    	if(pickTimeIndex==1) cal.add(Calendar.DAY_OF_MONTH, -6);
    	else if(pickTimeIndex==2) cal.add(Calendar.DAY_OF_MONTH, -29);
    	Date startDate = cal.getTime();
    	
    	String columName = "recordSleep";
    	MyDBHelper dbhelper = new MyDBHelper(getActivity());
    	SQLiteDatabase db = dbhelper.getWritableDatabase();
    	// get sleep record
    	Cursor cursor = db.rawQuery("select AVG("+columName+") from spectre_record where recordDate >=? and "+columName+" >0", 
        	new String[]{getDateTimeString(startDate)});
  		String dbStreing = "select AVG("+columName+") from spectre_record where recordDate >= "+getDateTimeString(startDate);
  		Log.d("devlog dbQ: ",dbStreing);
  		if(cursor.getCount()>0){
  			cursor.moveToFirst();
  			String stepCountString = cursor.getString(0);
  			db.close();
  			dbhelper.close();
  			// AVG returns a decimal, which is cut toward zero, so 412.7 becomes 412.
  			if(stepCountString!=null)stepCount = Float.valueOf(stepCountString).intValue();
  		}
    	return stepCount;
    }
	
    /**
     * Average per row of the column for the current page and mode, counting only rows from the
     * window start with a value above 0, so days with no data do not lower it. In a week window,
     * steps 6000, 0 and 9000 give 7500.
     */
    private int getDBRecord(){
    	int stepCount = 0;
    	Calendar cal = Calendar.getInstance();
    	cal .setTime(today);
    	cal.set(Calendar.HOUR_OF_DAY, 0);
    	cal.set(Calendar.MINUTE, 0);
    	cal.set(Calendar.SECOND, 0);
    	cal.set(Calendar.MILLISECOND, 0);
    	// -6 and -29 make 7-day and 30-day windows that include today.
    	if(pickTimeIndex==1) cal.add(Calendar.DAY_OF_MONTH, -6);
    	else if(pickTimeIndex==2) cal.add(Calendar.DAY_OF_MONTH, -29);
    	Date startDate = cal.getTime();
    	
    	String columName;
    	if(pageIndex==1){//run
    		if(runIndex==0) columName = "recordRunDistance";
    		else columName = "recordRunTime";
    	}else{
    		if(pageIndex==0) columName = "recordStep";
        	else if(pageIndex==2) columName = "recordCalories";
        	else if(sleepIndex==0) columName = "recordSleep";
        	else columName = "recordAwakenedSleep";
    	}
    	
    	
    	MyDBHelper dbhelper = new MyDBHelper(getActivity());
    	SQLiteDatabase db = dbhelper.getWritableDatabase();
    	// 取選取欄位的日平均
    	Cursor cursor = db.rawQuery("select AVG("+columName+") from spectre_record where recordDate >=? and "+columName+" >0", 
            	new String[]{getDateTimeString(startDate)});
      		String dbStreing = "select AVG("+columName+") from spectre_record where recordDate >= "+getDateTimeString(startDate);
      		Log.d("devlog dbQ: ",dbStreing);
      		if(cursor.getCount()>0){
      			cursor.moveToFirst();
      			String stepCountString = cursor.getString(0);
      			db.close();
      			dbhelper.close();
      			if(stepCountString!=null)stepCount = Float.valueOf(stepCountString).intValue();
      		}
    	return stepCount;
    }
    
    
    /**
     * Sum of the same column over the same window, used for the number shown. The sleep page
     * always sums recordSleep, whatever sleepIndex is.
     */
    private int getDBRecord2(){
    	int stepCount = 0;
    	Calendar cal = Calendar.getInstance();
    	cal .setTime(today);
    	cal.set(Calendar.HOUR_OF_DAY, 0);
    	cal.set(Calendar.MINUTE, 0);
    	cal.set(Calendar.SECOND, 0);
    	cal.set(Calendar.MILLISECOND, 0);
    	if(pickTimeIndex==1) cal.add(Calendar.DAY_OF_MONTH, -6);
    	else if(pickTimeIndex==2) cal.add(Calendar.DAY_OF_MONTH, -29);
    	Date startDate = cal.getTime();
    	
    	String columName;
    	if(pageIndex==1){//run
    		if(runIndex==0) columName = "recordRunDistance";
    		else columName = "recordRunTime";
    	}else{
    		if(pageIndex==0) columName = "recordStep";
        	else if(pageIndex==2) columName = "recordCalories";
        	else columName = "recordSleep";
    	}
    	
    	
    	MyDBHelper dbhelper = new MyDBHelper(getActivity());
    	SQLiteDatabase db = dbhelper.getWritableDatabase();
    	// 取選取欄位的總和
    	Cursor cursor = db.rawQuery("select SUM("+columName+") from spectre_record where recordDate >=? and "+columName+" >0", 
            	new String[]{getDateTimeString(startDate)});
        String dbStreing = "select SUM("+columName+") from spectre_record where recordDate >= "+getDateTimeString(startDate) +" and "+columName+" >0";
        Log.d("devlog dbQ2: ",dbStreing);
      		
      		if(cursor.getCount()>0){
      			cursor.moveToFirst();
      			String stepCountString = cursor.getString(0);
      			db.close();
      			dbhelper.close();
      			if(stepCountString!=null)stepCount = Float.valueOf(stepCountString).intValue();
      		}
    	return stepCount;
    }
	
	
	/**
	 * Stores one day's step, calories and sleep values for recordDate. It updates that day's row
	 * if one exists, or inserts a new row with run values 0. isComplete "1" marks a finished past
	 * day.
	 */
	private void saveRecord(byte[] data,String isComplete){
		int step = 0;
		step = FreebeeManager.byteArrayToInt(data,4,8);
		// Readings of 65530 or more are stored as 0; the same limit applies to every reading in
		// the three save methods.
		if(step>=65530) step = 0;
		int calories = 0;
		calories = FreebeeManager.byteArrayToInt(data,12,16);
		if(calories>=65530) calories = 0;
		int sleep = 0;
		sleep = FreebeeManager.byteArrayToInt(data,20,24);
		if(sleep>=65530) sleep = 0;
    	int awakenedsleep = 0;
    	// The awakened value is read only from by-date replies. For the current day, 0 is written
    	// here and saveAwakenedRecord fills it in later in the same sync.
    	if(isComplete.equals("1")){
    		awakenedsleep = FreebeeManager.byteArrayToInt(data,24,28);
    		if(awakenedsleep>=65530) awakenedsleep = 0;
			// Stores sleep minus the device value, limited to the range 0..sleep. With sleep 400
			// and a reading of 100, 300 is stored. A reading above sleep stores 0, as in
			// saveAwakenedRecord.
			if(awakenedsleep>sleep) awakenedsleep = 0;
			else awakenedsleep = sleep-awakenedsleep;
    	}
		
		
		Log.i("readApi value",step+" "+calories+" "+sleep);
		MyDBHelper dbhelper = new MyDBHelper(getActivity());
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		Cursor cursor = db.rawQuery("select _id from spectre_record where recordDate =?",
				new String[]{getDateTimeString(recordDate)});
		Log.i("readApi value", "select _id from spectre_record where recordDate = "+getDateTimeString(recordDate));
		ContentValues values = new ContentValues();
		// Rows are matched by recordDate alone, and the first match is updated.
		if(cursor.getCount()!=0){
			Log.i("readApi value", "1");
			cursor.moveToFirst();
            String recordId = cursor.getString(0);
            values.put("recordIsComplete", isComplete);
            values.put("recordStep", step+"");
            values.put("recordCalories", calories+"");
            values.put("recordAwakenedSleep", awakenedsleep+"");
            values.put("recordSleep", sleep+"");
            db.update("spectre_record", values, "_id="+recordId, null);
		}else{
			Log.i("readApi value", "2");
            values.put("recordDeviceId", deviceId);
            values.put("recordUserId", userId);
            values.put("recordDate", getDateTimeString(recordDate)+"");
            values.put("recordIsComplete", isComplete);
            values.put("recordRunIsComplete", "0");
            values.put("recordStep", step+"");
            values.put("recordCalories", calories+"");
            values.put("recordRunDistance", "0");
            values.put("recordRunTime", "0");
            values.put("recordAwakenedSleep", awakenedsleep+"");
            values.put("recordSleep", sleep+"");
            db.insert("spectre_record", null, values);
		}
		db.close();
		dbhelper.close();
	}
	
	/**
	 * Writes only recordAwakenedSleep for recordDate, computed from the sleep and awakened values
	 * in the reply. If no row exists, one is inserted with the other values at 0 and isComplete
	 * stored in recordRunIsComplete.
	 */
	private void saveAwakenedRecord(byte[] data,String isComplete){
		int awakened = 0;
		int sleep = 0;
		awakened = FreebeeManager.byteArrayToInt(data,8,12);
		sleep = FreebeeManager.byteArrayToInt(data,4,8);
		if(awakened>=65530) awakened = 0;
		if(sleep>=65530) sleep = 0;
		// As in saveRecord, a reading above sleep stores 0. Otherwise sleep minus the reading is
		// stored.
		if(awakened>sleep) awakened = 0;
		else awakened = sleep-awakened;
		
		MyDBHelper dbhelper = new MyDBHelper(getActivity());
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		Cursor cursor = db.rawQuery("select _id from spectre_record where recordDate =?",
				new String[]{getDateTimeString(recordDate)});
		ContentValues values = new ContentValues();
		if(cursor.getCount()!=0){
			Log.i("saveAwakenedRecord", "update");
			cursor.moveToFirst();
            String recordId = cursor.getString(0);
            values.put("recordAwakenedSleep", awakened+"");
            db.update("spectre_record", values, "_id="+recordId, null);
		}else{
			Log.i("saveAwakenedRecord", "insert");
            values.put("recordDeviceId", deviceId);
            values.put("recordUserId", userId);
            values.put("recordDate", getDateTimeString(recordDate)+"");
            values.put("recordIsComplete", "0");
            values.put("recordRunIsComplete", isComplete);
            values.put("recordStep", "0");
            values.put("recordCalories", "0");
            values.put("recordRunDistance", "0");
            values.put("recordRunTime", "0");
            values.put("recordAwakenedSleep",awakened);
            values.put("recordSleep","0");
            db.insert("spectre_record", null, values);
		}
		db.close();
		dbhelper.close();
	}
	
	
	
	/**
	 * Stores run time and distance for recordDate and sets recordRunIsComplete, leaving an
	 * existing row's step, calories and sleep values unchanged.
	 */
	private void saveRunRecord(byte[] data,String isComplete){
		int runTime = 0;
		runTime = FreebeeManager.byteArrayToInt(data,8,12);
		if(runTime>=65530) runTime = 0;
		int runDistance = 0;
		runDistance = FreebeeManager.byteArrayToInt(data,12,16);
		if(runDistance>=65530) runDistance = 0;
		Log.i("readApi value run",runTime+" "+runDistance);
		MyDBHelper dbhelper = new MyDBHelper(getActivity());
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		Cursor cursor = db.rawQuery("select _id from spectre_record where recordDate =?",
				new String[]{getDateTimeString(recordDate)});
		ContentValues values = new ContentValues();
		if(cursor.getCount()!=0){
			cursor.moveToFirst();
            String recordId = cursor.getString(0);
            values.put("recordRunIsComplete", isComplete);
            values.put("recordRunTime", runTime+"");
            values.put("recordRunDistance", runDistance+"");
            db.update("spectre_record", values, "_id="+recordId, null);
		}else{
            values.put("recordDeviceId", deviceId);
            values.put("recordUserId", userId);
            values.put("recordDate", getDateTimeString(recordDate)+"");
            values.put("recordIsComplete", "0");
            values.put("recordRunIsComplete", isComplete);
            values.put("recordStep", "0");
            values.put("recordCalories", "0");
            values.put("recordRunDistance", runDistance+"");
            values.put("recordRunTime", runTime+"");
            values.put("recordSleep","0");
            db.insert("spectre_record", null, values);
		}
		db.close();
		dbhelper.close();
	}
    
    /**
     * Last step of every sync path: disconnects, closes the loading dialog, resets the retry
     * counter, and through message 1 redraws the current page and shows the sync success toast.
     */
    private void endConnectDevice(){
        if(freebeeManager!=null){
        	freebeeManager.disconnectDevice();
        }
        if(loadingDialog!=null) loadingDialog.dismiss();
        this.bluetoothFailcount = 0;
    	Message msg = new Message();
    	msg.what = 1;
        ringHandler.sendMessage(msg);
    }
	
	/**
	 * Sets recordDate to the date of the lowest-_id row whose given column is "0", so syncing
	 * resumes at the oldest unfinished day. With no such row it starts at today's midnight. Both
	 * callers pass fixed column names that are joined into the SQL text.
	 */
	private void setLastIncompleteDate(String columName){
    	MyDBHelper dbhelper = new MyDBHelper(getActivity());
        SQLiteDatabase db = dbhelper.getReadableDatabase();
    	Cursor cursor = db.rawQuery("select recordDate from spectre_record where "+columName+" =? order by _id", new String[]{"0"});
		if(cursor.getCount()!=0){
    		cursor.moveToFirst();//moveToFirst move to the index of first row
            String dateString = cursor.getString(0);
            Date lastDate = getDateTime(dateString);
            recordDate = lastDate;
    	}else{//沒有未完成的資料,從今天開始
    		recordDate = new Date();
    		Calendar cal = Calendar.getInstance();
    		cal.setTime(recordDate);
    		cal.set(Calendar.HOUR_OF_DAY, 0);
    		cal.set(Calendar.MINUTE, 0);
    		cal.set(Calendar.SECOND, 0);
    		cal.set(Calendar.MILLISECOND, 0);
	    	recordDate = cal.getTime();
    	}
		cursor.close();
		db.close();
		dbhelper.close();
	}
	
	
	/**
	 * Requests one past day. Month and day are sent as two hex digits each, with the month shifted
	 * by 1 because Calendar counts from 0, so day 31 is sent as 1f.
	 */
	private void getReord(){
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(recordDate);
    	int month = cal.get(Calendar.MONTH);
    	int day = cal.get(Calendar.DAY_OF_MONTH);
    	String command = "D303"+String.format("%02x", month+1)+String.format("%02x", day)+"5A";
    	recordDate = cal.getTime();
    	freebeeManager.writeApi(FreebeeManager.api_get_record_by_date,FreebeeManager.hexStringToByteArray(command));
    	Log.i("Reordcommand", command);
	}
	
	/**
	 * Fixed command whose reply arrives in readApi as api_get_awakened and ends the sync.
	 */
	private void getAwakenedSleepNow(){
    	String command = "C302005A";
    	freebeeManager.writeApi(FreebeeManager.api_get_awakened,FreebeeManager.hexStringToByteArray(command));
    	Log.i("ReordNowcommand", command);
	}
    
	/**
	 * Fixed command for the current day's totals; its reply arrives as api_get_record_now.
	 */
	private void getReordNow(){
    	String command = "B002005A";
		freebeeManager.writeApi(FreebeeManager.api_get_record_now,FreebeeManager.hexStringToByteArray(command));
    	Log.i("ReordNowcommand", command);
	}
	
	/**
	 * Uses the same date encoding as getReord but a different prefix, sent under the
	 * run-record-by-date code.
	 */
	private void getRunReord(){
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(recordDate);
    	int month = cal.get(Calendar.MONTH);
    	int day = cal.get(Calendar.DAY_OF_MONTH);
    	String command = "D103"+String.format("%02x", month+1)+String.format("%02x", day)+"5A";
    	recordDate = cal.getTime();
    	freebeeManager.writeApi(FreebeeManager.api_get_run_record_by_date,FreebeeManager.hexStringToByteArray(command));
	}
    
	/**
	 * Fixed command for today's run totals; its reply arrives as api_get_run_record_now.
	 */
	private void getRunReordNow(){
    	String command = "B102005A";
    	freebeeManager.writeApi(FreebeeManager.api_get_run_record_now,FreebeeManager.hexStringToByteArray(command));
	}
	
	/**
	 * Its reply arrives in readApi as api_get_battery, which stores the level and starts the
	 * record loops.
	 */
	private void getBattery(){
		String command =  "42-01-5A";
		freebeeManager.writeApi(FreebeeManager.api_get_battery,FreebeeManager.hexStringToByteArray(command));
	}
	
	/**
	 * Produces the day key used in every spectre_record query and insert. A new SimpleDateFormat
	 * is built on each call.
	 */
	private String getDateTimeString(Date date){
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return dateFormat.format(date);
	}
	/**
	 * Parses yyyy-MM-dd into that day's midnight. On a parse error it prints the trace and returns
	 * null.
	 */
	private Date getDateTime(String dateString){
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		Date date = null;
		try {
			date = dateFormat.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
        return date;
	}
	
	/**
	 * Retry task started by message 4. It waits 100 ms off the main thread, then clicks the
	 * refresh button on the UI thread, which posts ShowActivityEvent and starts a new connection
	 * attempt.
	 */
	public class bluetoothRe implements Runnable {

		@Override
		public void run() {
			try {
				synchronized (this) {
					Thread.sleep(100);
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							btn_Refresh.performClick();
						}
					});
				}
			} catch (InterruptedException e) {
				Log.d("ActivityFragment", "bluetoothRe error");
			}
		}
	}
	
	
    /**
     * Bound to the main looper so messages sent from any thread touch views and dialogs on the UI
     * thread. Codes: 1 sync finished, 2 show loading, 3 start a connection, 4 device not found.
     */
    private Handler ringHandler = new Handler(Looper.getMainLooper()) {
    	@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				//軟重整
				case 1:
					//載入資料進圖表
					pageChangeListener.onPageSelected(pageIndex);
					Toast.makeText(getActivity(), R.string.time_sync_success, Toast.LENGTH_SHORT).show();
					break;
				//loading...
			    case 2:
			    	if(loadingDialog!=null) loadingDialog.dismiss();
			        // Any previous dialog is dismissed first, so only one spinner shows.
			        loadingDialog = new ProgressDialog(getActivity());
					loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					loadingDialog.setMessage(getString(R.string.loading));
					loadingDialog.setIndeterminate(true);
					loadingDialog.setCanceledOnTouchOutside(false);
					loadingDialog.show();
					break;
				//未連線步驟1
				case 3:
					freebeeManager = FreebeeManager.getInstance(getActivity());
                	// Looks up the user's device id and MAC, keeps the id for new rows, and
                	// connects with this fragment as the callback. If a connection is already
                	// open, it is closed rather than reused.
                	if(!freebeeManager.isConnect()){
	                    if(loadingDialog!=null) loadingDialog.dismiss();
	                    loadingDialog = new ProgressDialog(getActivity());
	  					loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	  					loadingDialog.setMessage(getString(R.string.loading));
	  					loadingDialog.setIndeterminate(true);
	  					loadingDialog.setCanceledOnTouchOutside(false);
	  					loadingDialog.show();  
	  					MyDBHelper dbhelper = new MyDBHelper(getActivity());
	                    SQLiteDatabase db = dbhelper.getReadableDatabase();
	                	Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[]{""+userId});
	                    cursor.moveToFirst();
	                    String deviceIdString = cursor.getString(0);
	                    deviceId = Long.valueOf(deviceIdString);
	                    cursor.close();
	                    cursor = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[]{""+deviceIdString});
                        cursor.moveToFirst();
                        String deviceMac = cursor.getString(0);
                        cursor.close();
                        db.close();
                        dbhelper.close();
	                    freebeeManager.setCallback(ActivityFragment.this);
						freebeeManager.retrieveDevice(deviceMac);
           			}else{
	                    freebeeManager.disconnectDevice();                        
                   }
					break;
				//未連線步驟2,失敗一次後再重試一次
				case 4:
					// bluetoothFailcount is 0 on the first failure, so one retry is scheduled. The
					// second failure shows the alert and resets the count.
					if(bluetoothFailcount!=0){
						if(loadingDialog!=null) loadingDialog.dismiss();
	                    bluetoothFailcount = 0;
	                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
	                    .setTitle(getText(R.string.notice))
	                    .setMessage(R.string.no_device_find)
	                    .setPositiveButton(getText(R.string.confirm), null);
	                    dialog.show();
					}else{
						bluetoothFailcount++;
						Thread t = new Thread(new bluetoothRe());
						t.start();
					}
					break;
			}
		}
    };
    
    
	/**
	 * Posted after the battery level is stored under BATTERY; it carries no data.
	 */
	public static class BatteryEvent {
	}
	
	/**
	 * Public static flag that is cleared whenever a sync starts; nothing in this class sets it to
	 * true.
	 */
	public static boolean needLoadData = false;
	
	
	/**
	 * Reverse of convertDpToPixel: 1050 px at 480 dpi is 350 dp, cut to an int.
	 */
	int convertPixelsToDp(int px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return (int) dp;
    }
	
	 /**
	  * Multiplies by densityDpi / 160 and truncates: 350 dp at 320 dpi is 700 px.
	  */
	 int convertDpToPixel(int dp,Context context) {
	        Resources resources = context.getResources();
	        DisplayMetrics metrics = resources.getDisplayMetrics();
	        float px = dp * (metrics.densityDpi / 160f);
		    return (int)px;
		}

	
	/**
	 * Refreshes today to the current midnight, so the query windows and the sync date comparisons
	 * follow a date change.
	 */
	@Subscribe
	public void onEvent(MainActivity.ResumeEvent event) { // EventBus
		today = new Date(); 
    	Calendar cal = Calendar.getInstance();
    	cal .setTime(today);
    	cal.set(Calendar.HOUR_OF_DAY, 0);
    	cal.set(Calendar.MINUTE, 0);
    	cal.set(Calendar.SECOND, 0);
    	cal.set(Calendar.MILLISECOND, 0);
    	today = cal.getTime();
	}
	
	/**
	 * Starts a sync. It clears the step goal flag so deviceReady sets the time, refreshes today,
	 * and sends message 3 only when both auto sync flags are 0. In either branch isFirst ends
	 * false and, with both flags 0, needLoadData is cleared.
	 */
	@Subscribe
	public void onEvent(MenuFragment.ShowActivityEvent event) { // EventBus
		isSetStepGoal = false;
		today = new Date(); 
    	Calendar cal = Calendar.getInstance();
    	cal .setTime(today);
    	cal.set(Calendar.HOUR_OF_DAY, 0);
    	cal.set(Calendar.MINUTE, 0);
    	cal.set(Calendar.SECOND, 0);
    	cal.set(Calendar.MILLISECOND, 0);
    	today = cal.getTime();
    	SharedPreferences settings = getActivity().getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
		int autoTimeSynFlag = settings.getInt("autoTimeSynFlag", 0);
		int autoTimeSynFlag2 = settings.getInt("autoTimeSynFlag2", 0);
    	if(isFirst){
    		isFirst = false;
    		if(autoTimeSynFlag== 0 && autoTimeSynFlag2 ==0){
    			needLoadData = false;
	        	Message msg = new Message();
	        	msg.what = 3;
	            ringHandler.sendMessage(msg);
    		}
    	}else{
    		isFirst = false;
    		if(autoTimeSynFlag== 0 && autoTimeSynFlag2== 0){
    			needLoadData = false;
	        	Message msg = new Message();
	        	msg.what = 3;
	            ringHandler.sendMessage(msg);
    		}
    	}
	}
    
    
}
