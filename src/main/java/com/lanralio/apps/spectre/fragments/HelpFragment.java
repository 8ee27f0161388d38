/*
 * Builds a paged help screen whose title and bottom controls change with the selected page, and
 * whose buttons send feedback by email, open a web page, or start the connect, time-edit and
 * firmware-update screens. onCreateView reads the user id and watch version from the "SPECTRE"
 * preferences, wires the pager, its indicator and the buttons, shrinks text for German and Polish,
 * moves the bottom bar above a detected navigation bar, and asks for storage write permission on
 * Android 6 and later. pageChangeListener then shows or hides the three bottom controls for each
 * page and rebinds the shared bottom button's listener. mSlidingMenu is public and not assigned
 * here, so it must be set before the menu button or any screen-launching handler is clicked. Of
 * the Bluetooth callbacks, only readApi does anything, and it only logs.
 */
package com.lanralio.apps.spectre.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.augustopicciani.drawablepageindicator.widget.DrawablePagerIndicator;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.activities.ConnectActivity;
import com.lanralio.apps.spectre.activities.EditTimeActivity;
import com.lanralio.apps.spectre.adapters.HelpPageAdapter;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.update.DfuActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.lang.reflect.Method;
import java.util.Locale;

public class HelpFragment extends Fragment implements FreebeeManager.FreebeeManagerCallback
{
    /**
     * Only read in onDestroyView, which disconnects it if it is non-null and connected.
     */
    FreebeeManager freebeeManager;
    ImageButton btnMenu;
    Button buttonIM;
    Button buttonFeedback;
    RelativeLayout relativeLayoutBottom;

    /**
     * The menu button and every handler that starts another screen call showMenu on this, so it
     * must be non-null before they fire.
     */
    public SlidingMenu mSlidingMenu;
    private ViewPager mViewPager;
    private ProgressDialog loadingDialog;
    private Button buttonBottom;
    private Button buttonBottom2;
    private TextView textViewTitle;
    private HelpPageAdapter mAdapter;
    private ImageButton imageNothingButton;
    /**
     * Last selected pager position; it starts at 0, matching the pager's first page and the page-0
     * setup done in onCreateView.
     */
    private int pageIndex = 0;
    private long userId,deviceId;
    /**
     * Filled in onCreateView; the firmware page compares it, ignoring case, with the same literal
     * used as the preference default, so a missing stored version also hides the update button.
     */
    String watchVersion = "";



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SharedPreferences settings = getActivity().getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        userId = settings.getLong("USERID",0);
        watchVersion = settings.getString("watchversion", "SpectreX-V05B");
        View view = inflater.inflate(R.layout.fragment_help, container, false);
        textViewTitle = (TextView)view.findViewById(R.id.textViewTitle);
        btnMenu = (ImageButton)view.findViewById(R.id.imageButtonMenu);
        btnMenu.setOnClickListener(menuClickListener);

        mViewPager = (ViewPager)view.findViewById(R.id.viewpager);
        // The child fragment manager is used because the help pages are fragments nested inside
        // this one.
        mAdapter = new HelpPageAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(pageChangeListener);

        DrawablePagerIndicator drawablePagerIndicator = (DrawablePagerIndicator)view.findViewById(R.id.drawableIndicator);
        drawablePagerIndicator.setViewPager(mViewPager);

        buttonBottom = (Button)view.findViewById(R.id.buttonBottom);

        // The initial title and binding match page 0, but buttonBottom is hidden below so that the
        // feedback/instruction bar is what shows.
        buttonBottom.setText(R.string.help_button_feedback);
        buttonBottom.setOnClickListener(feedbackClickListener);
        textViewTitle.setText(R.string.help_title_contact);


        buttonBottom2 = (Button)view.findViewById(R.id.buttonBottom2);
        // buttonBottom2 and imageNothingButton get a listener that does nothing, so they take
        // clicks without any action.
        buttonBottom2.setVisibility(View.INVISIBLE);
        buttonBottom2.setOnClickListener(nothingClickListener);

        imageNothingButton = (ImageButton)view.findViewById(R.id.imageNothingButton);
        imageNothingButton.setOnClickListener(nothingClickListener);
        relativeLayoutBottom = (RelativeLayout)view.findViewById(R.id.relativeLayoutBottom);
        buttonFeedback = (Button)view.findViewById(R.id.buttonFeedback);
        buttonIM = (Button)view.findViewById(R.id.buttonIM);
        buttonFeedback.setOnClickListener(feedbackClickListener);
        buttonIM.setOnClickListener(instructionListener);
        // The same visibility as onPageSelected sets for position 0, because that callback is not
        // fired for the first page when the view is created.
        relativeLayoutBottom.setVisibility(View.VISIBLE);
        buttonBottom.setVisibility(View.INVISIBLE);

        // Language codes are compared ignoring case; German shrinks the title and both bar
        // buttons, Polish only the title (sizes are in sp).
        if(Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
            textViewTitle.setTextSize(20);
            buttonFeedback.setTextSize(14);
            buttonIM.setTextSize(14);
        }
        else if(Locale.getDefault().getLanguage().equalsIgnoreCase("pl")) {
            textViewTitle.setTextSize(20);
        }

        // The value is wrapped in "1" markers so an empty country or language still shows up in
        // the log as "11".
        Log.i("country", "1" + Locale.getDefault().getCountry() + "1");
        Log.i("language", "1" + Locale.getDefault().getLanguage() + "1");


        // 获取NavigationBar的高度
        int navigationbar_heigt = get_navigationbar_heigt();
        // 另：也可以适用于获取屏幕分辨率
        DisplayMetrics dm = new DisplayMetrics();
        // The bar height resource can be nonzero even when no bar is shown, so both checks are
        // combined below.
        Boolean havsNavigationBar = checkDeviceHasNavigationBar(getContext());
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int widthPixels = dm.widthPixels;
        int vHeight = dm.heightPixels;

        // The button and bar share one params object with a top margin of screen height minus bar
        // height minus 66 px; e.g. heightPixels 1920 and a 144 px bar give a 1710 px margin.
        if(navigationbar_heigt>0 && havsNavigationBar) {
            RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            llp.setMargins(0, vHeight-navigationbar_heigt-66, 0, 0);
            buttonBottom.setLayoutParams(llp);
            // 20 dp becomes 20 px at 160 dpi and 60 px at 480 dpi.
            buttonBottom.setHeight(convertDpToPixel(20, getActivity()));
            buttonBottom.setTextSize(16);

            relativeLayoutBottom.setLayoutParams(llp);
        }




        // 没有授权读取ｓｄ卡权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission = ActivityCompat.checkSelfPermission(this.getContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permission != PackageManager.PERMISSION_GRANTED) {
                settings.edit().putInt("NotificationFlag", 1).commit();
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        100);
            }
        }


        return view;
    }

    /**
     * Starts from the framework bool config_showNavigationBar, then lets the qemu.hw.mainkeys
     * system property override it: "1" forces false, "0" forces true, and anything else keeps the
     * resource value. SystemProperties is reached by reflection, and any exception leaves the
     * resource answer in place.
     */
    public static boolean checkDeviceHasNavigationBar(Context context) {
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
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {

        }
        return hasNavigationBar;

    }

    /**
     * Returns the framework navigation_bar_height dimension in pixels, or 0 when the resource does
     * not exist.
     */
    public int get_navigationbar_heigt() {
        int result = 0;
        Resources resources = getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }


    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Disconnects before the superclass tears down the view so that no connection outlives
        // this screen.
        if(freebeeManager!=null && freebeeManager.isConnect())
            freebeeManager.disconnectDevice();
        super.onDestroyView();
    }


    /**
     * Created with the fragment and registered on the pager in onCreateView; it touches views, so
     * it relies on onCreateView having run.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // buttonBottom is hidden first, so each case shows it only when that page needs it.
            pageIndex = position;
            buttonBottom.setVisibility(View.INVISIBLE);

            switch (pageIndex)
            {
                // Net result for the contact page: only the feedback/instruction bar is visible,
                // and buttonBottom is rebound to feedback but stays hidden.
                case 0:

                    buttonBottom2.setVisibility(View.VISIBLE);
                    textViewTitle.setText(R.string.help_title_contact);
                    buttonBottom.setVisibility(View.INVISIBLE);
                    buttonBottom.setText(R.string.help_button_feedback);
                    buttonBottom.setOnClickListener(feedbackClickListener);
                    textViewTitle.setTextColor(Color.WHITE);

                    buttonBottom.setVisibility(View.INVISIBLE);
                    buttonBottom2.setVisibility(View.INVISIBLE);
                    relativeLayoutBottom.setVisibility(View.VISIBLE);
                    break;
                // Only the placeholder buttonBottom2 shows; buttonBottom keeps whatever text and
                // listener the previous page left, but stays hidden.
                case 1:
                    textViewTitle.setText(R.string.help_title_version);
                    textViewTitle.setTextColor(Color.WHITE);
                    buttonBottom2.setVisibility(View.VISIBLE);
                    relativeLayoutBottom.setVisibility(View.INVISIBLE);

                    break;
                // The update button is shown and bound to updateClickListener, then swapped for
                // the placeholder when the stored version equals the default literal, or when
                // write permission is missing on API 23+; e.g. "spectrex-v05b" hides it.
                case 2:
                    textViewTitle.setText(R.string.help_title_firmware_update);
                    buttonBottom.setVisibility(View.VISIBLE);
                    buttonBottom2.setVisibility(View.INVISIBLE);
                    buttonBottom.setText(R.string.help_bottom_update);
                    buttonBottom.setOnClickListener(updateClickListener);

                    textViewTitle.setTextColor(Color.WHITE);
                    relativeLayoutBottom.setVisibility(View.INVISIBLE);

                    if(watchVersion.toLowerCase().equals("SpectreX-V05B".toLowerCase()))
                    {
                        buttonBottom.setVisibility(View.INVISIBLE);
                        buttonBottom2.setVisibility(View.VISIBLE);

                    }else {
                        // The permission is read before the API check but only acts on API 23 and
                        // later.
                        int permission = ActivityCompat.checkSelfPermission(getContext(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (permission != PackageManager.PERMISSION_GRANTED) {

                                buttonBottom.setVisibility(View.INVISIBLE);
                                buttonBottom2.setVisibility(View.VISIBLE);

                            }
                        }
                    }
                    break;
                // The title is drawn in opaque dark grey (ARGB 0xFF414141) instead of white.
                case 3:
                    textViewTitle.setText(R.string.menu_notifications);
                    textViewTitle.setTextColor(0xFF414141);
                    buttonBottom2.setVisibility(View.VISIBLE);
                    relativeLayoutBottom.setVisibility(View.INVISIBLE);
                    break;
                // The only page where buttonBottom shows with the find label, bound to
                // editClickListener.
                case 4:
                    textViewTitle.setText(R.string.help_title_watches);
                    buttonBottom.setVisibility(View.VISIBLE);
                    buttonBottom.setText(R.string.help_button_find);
                    buttonBottom.setOnClickListener(editClickListener);
                    textViewTitle.setTextColor(Color.WHITE);
                    buttonBottom2.setVisibility(View.INVISIBLE);
                    relativeLayoutBottom.setVisibility(View.INVISIBLE);
                    break;
                // buttonBottom is rebound to instructionListener but left hidden, so no bottom
                // control is visible; positions above 5 only get the hide done before the switch.
                case 5:
                    textViewTitle.setText(R.string.help_title_terms);
                    textViewTitle.setTextColor(Color.WHITE);
                    buttonBottom.setVisibility(View.INVISIBLE);
                    buttonBottom.setText(R.string.instruction);
                    buttonBottom.setOnClickListener(instructionListener);
                    buttonBottom2.setVisibility(View.INVISIBLE);
                    relativeLayoutBottom.setVisibility(View.INVISIBLE);

                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }


    };

    /**
     * Opens the sliding menu; mSlidingMenu must be set by then.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            mSlidingMenu.showMenu();

        }
    };

    /**
     * Opens a fixed web address with ACTION_VIEW; bound to the bar's buttonIM and, on the last
     * page, to the hidden buttonBottom.
     */
    View.OnClickListener instructionListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            Uri uri = Uri.parse("http://www.watchbrand.example/im");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    };

    /**
     * Builds an email whose recipient comes from a string resource and whose subject and body are
     * empty, then sends it through a chooser.
     */
    View.OnClickListener feedbackClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.contact_email_europe)});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "");
            // This replaces the earlier text/plain, so only message/rfc822 reaches the chooser.
            emailIntent.setType("message/rfc822");

            try {
                startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
            } catch (ActivityNotFoundException ex) {
                // A device with no app for the intent gets a short toast instead of a crash.
                Toast.makeText(getActivity(), getString(R.string.cant_send_email), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Starts ConnectActivity with the "fromHelp1" flag set, then opens the menu so it is showing
     * when the user comes back.
     */
    View.OnClickListener editClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromHelp1", true);
            Intent intent = new Intent(HelpFragment.this.getActivity(), ConnectActivity.class);
            intent.putExtras(bundle);
            HelpFragment.this.startActivity(intent);
            mSlidingMenu.showMenu();
        }
    };

    /**
     * Same pattern as the other launchers, but it starts EditTimeActivity with the "fromHelp"
     * flag.
     */
    View.OnClickListener editClickListener2 = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            Intent intent = new Intent(HelpFragment.this.getActivity(), EditTimeActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromHelp", true);
            intent.putExtras(bundle);
            HelpFragment.this.startActivity(intent);
            mSlidingMenu.showMenu();
        }
    };

    /**
     * Starts DfuActivity with "fromHelp" set; reachable only from the firmware page while the
     * update button is visible.
     */
    View.OnClickListener updateClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            Intent intent = new Intent(HelpFragment.this.getActivity(), DfuActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromHelp", true);
            intent.putExtras(bundle);
            HelpFragment.this.startActivity(intent);
            mSlidingMenu.showMenu();
        }
    };
    /**
     * Empty handler shared by the placeholder controls.
     */
    View.OnClickListener nothingClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {

        }
    };


    /**
     * Divides by the density factor densityDpi/160 and truncates; e.g. 90 px at 480 dpi gives 30
     * dp.
     */
    int convertPixelsToDp(int px,Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return (int)dp;
    }

    /**
     * Multiplies by densityDpi/160 and truncates toward zero; e.g. 20 dp at 240 dpi gives 30 px.
     */
    int convertDpToPixel(int dp,Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return (int)px;
    }

    /**
     * The device lifecycle callbacks are required by the interface and take no action here.
     */
    @Override
    public void getDevice(BluetoothDevice device) {

    }

    @Override
    public void deviceReady() {

    }

    @Override
    public void noDevice() {

    }

    @Override
    public void readApi(int apiCode, byte[] data) {
        // Logs the API code together with the payload as a hex string.
        Log.i("readApi",""+apiCode+" "+FreebeeManager.byteArrayToHexString(data));
    }
}
