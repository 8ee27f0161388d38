/*
 * Tests ActivityFragment's dashboard inside a bare AppCompatActivity. Rows are written straight
 * into the spectre_record table, then the day, week and month tabs, the pages, the sleep toggles
 * and the goal dialogs are clicked, and the step, run, calories and sleep pages are read back. The
 * helpers share the host controller, the fragment and its page adapter, so showDashboard must run
 * before click, page or shown. Other tests run the refresh button against a StandInWatch and check
 * what the sync stored, the notice after two attempts when the watch is out of range, and that
 * values still reach the pages after the activity is recreated.
 */
package com.lanralio.apps.spectre.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lanralio.apps.spectre.AppTestBase;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.adapters.ActivityPageAdapter;
import com.lanralio.apps.spectre.standin.StandInWatch;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ActivityFragmentTest extends AppTestBase {
    private static final String MAC = "AA:BB:CC:DD:EE:01";

    /**
     * Set by showDashboard; recreating the host replaces the fragment, so a test that recreates
     * must fetch it again.
     */
    private ActivityController<AppCompatActivity> host;
    private ActivityFragment fragment;
    private ActivityPageAdapter pages;

    /** The dashboard as the side menu shows it, with no sync on resume. */
    private void showDashboard(String units) {
        // The units argument picks km with "0" or miles with "1", as the run tests show.
        registerUser("Ann", units, MAC, "MEC-01");
        // Committed before the fragment is added, so its first resume already sees the flag.
        prefs().edit().putInt("NotificationFlag", 1).commit();
        host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        AppCompatActivity activity = host.get();
        fragment = new ActivityFragment();
        // Set before the commit, because commitNow creates the fragment's views at once.
        fragment.mSlidingMenu = new SlidingMenu(activity);
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        // Runs work posted during creation so the pager's adapter and pages exist before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        pages = (ActivityPageAdapter) fragment.mViewPager.getAdapter();
    }

    /**
     * Now minus daysAgo days; Calendar rolls the month and year back when the day crosses them.
     */
    private static Calendar day(int daysAgo) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return day;
    }

    /**
     * yyyy-MM-dd text sorts in day order, which the order by in records() relies on.
     */
    private static String date(int daysAgo) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(day(daysAgo).getTime());
    }

    /** A spectre_record row of daysAgo days before today, as a sync of that day left it: incomplete. */
    private void record(int daysAgo, int step, int calories, int runDistance, int sleep, int awakened) {
        // Every column is written as a string, the numbers included.
        ContentValues values = new ContentValues();
        values.put("recordDate", date(daysAgo));
        values.put("recordIsComplete", "0");
        values.put("recordRunIsComplete", "0");
        values.put("recordStep", step + "");
        values.put("recordCalories", calories + "");
        values.put("recordRunDistance", runDistance + "");
        values.put("recordRunTime", "0");
        values.put("recordSleep", sleep + "");
        values.put("recordAwakenedSleep", awakened + "");
        // Each call opens its own database and closes it after the insert.
        SQLiteDatabase db = new MyDBHelper(app).getWritableDatabase();
        db.insert("spectre_record", null, values);
        db.close();
    }

    /**
     * Idles after the click so the page updates posted by the fragment are applied before they are
     * read.
     */
    private void click(int id) {
        fragment.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Switches with no animation, then idles so the target page is created and filled.
     */
    private void page(int index) {
        fragment.mViewPager.setCurrentItem(index, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The value text and the ring's percent that a page shows. */
    private static String shown(Fragment page) {
        // Joins the value text and the ring's progress with a space; for example 4000 steps at 50
        // percent gives "4000 50".
        return ((TextView) page.getView().findViewById(R.id.textViewValue)).getText() + " "
                + ((ProgressBar) page.getView().findViewById(R.id.ringView)).getProgress();
    }

    private String title() {
        return ((TextView) fragment.getView().findViewById(R.id.textViewTitle)).getText().toString();
    }

    @Test
    public void dayWeekMonthShowTotalsAndGoalRingsOfTheSeededDays() {
        showDashboard("0");
        assertEquals("the step page shows the value set before it had a view", "0 0", shown(pages.getStepFragment()));
        record(0, 4000, 0, 5000, 14400, 7200);
        record(3, 24000, 0, 2000, 28800, 14400);
        record(10, 30000, 0, 0, 0, 0);
        record(40, 99000, 0, 9000, 30000, 0);

        // step goal 8000 a day
        click(R.id.textViewDay);
        // Only today's row counts: 4000 / 8000 = 50 percent.
        assertEquals("4000 50", shown(pages.getStepFragment()));
        click(R.id.textViewWeek);
        // The week holds today and 3 days ago but not 10 days ago: 28000 against 7 × 8000 = 56000
        // is 50.
        assertEquals("28000 50", shown(pages.getStepFragment()));
        click(R.id.textViewMonth);
        // The month adds the row from 10 days ago but not the one from 40: 58000 against 30 × 8000
        // = 240000 is 24.17, shown as 24.
        assertEquals("58000 24", shown(pages.getStepFragment()));

        // run goal 5.0 km a day; the month is still picked
        page(1);
        // Month: 5000 + 2000 m = 7.0 km against 30 × 5.0 = 150 km is 4.67, truncated to 4.
        assertEquals("7.0km 4", shown(pages.getRunFragment()));
        click(R.id.textViewWeek);
        // Week: 7.0 km against 7 × 5.0 = 35 km is 20.
        assertEquals("7.0km 20", shown(pages.getRunFragment()));

        // sleep: the daily mean against 8 hours; deep sleep: mean awakened over mean sleep
        page(3);
        // The week tab stays picked across pages; the mean is over the 2 days with rows, (14400 +
        // 28800) / 2 = 21600 s, and 21600 of 28800 is 75.
        assertEquals("06:00:00 75", shown(pages.getSleepFragment()));
        assertEquals("SLEEP", title());
        click(R.id.buttonDeepSleep);
        // Awakened mean (7200 + 14400) / 2 = 10800 s is 03:00:00, half of the 21600 s mean sleep.
        assertEquals("03:00:00 50", shown(pages.getSleepFragment()));
        assertEquals("DEEP SLEEP", title());
        click(R.id.textViewDay);
        // Day: 7200 s awakened over 14400 s of sleep is 50, and the deep-sleep title survives the
        // tab change.
        assertEquals("02:00:00 50", shown(pages.getSleepFragment()));
        assertEquals("DEEP SLEEP", title());
        click(R.id.buttonSleepTime);
        // Back on sleep time, today's 14400 s is 04:00:00, 50 percent of 8 hours.
        assertEquals("04:00:00 50", shown(pages.getSleepFragment()));
    }

    @Test
    public void runPageOfAUserInMilesIsInMilesAgainstTheMileGoal() {
        showDashboard("1");
        record(0, 0, 0, 5000, 0, 0);
        record(3, 0, 0, 2000, 0, 0);
        page(1);
        click(R.id.textViewWeek);
        // 7000 m is 4.2 mile, against 5.0 mile a day for 7 days
        assertEquals("4.2mile 12", shown(pages.getRunFragment()));
    }

    /**
     * Calls the picker's listener from its current value to the given index, then confirms; the
     * index, not the goal value, is what lands in the preferences.
     */
    private void pickGoal(int goalView, int pickerId, int index) {
        click(goalView);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker picker = dialog.findViewById(pickerId);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, picker.getValue(), index);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void goalsAreSavedAndTheStepGoalIsWrittenToTheWatch() {
        StandInWatch watch = StandInWatch.install("MEC-01", MAC);
        showDashboard("0");
        pickGoal(R.id.textViewStepGoal, R.id.view_number_picker, 9);
        // Step index 9 reaches the watch as a goal of 10000.
        waitFor("the step goal on the watch", 5000, () -> watch.stepGoal() == 10000);
        assertEquals(9, prefs().getInt("STEPGOAL", -1));

        record(0, 0, 1000, 0, 0, 0);
        page(2);
        // At the calories goal that index 4 gives, 1000 calories shows a full ring.
        assertEquals("1000 100", shown(pages.getCaloriesFragment()));
        // confirmed without turning the picker, the goal stays
        click(R.id.textViewCaloriesGoal);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming without a turn keeps the stored index at 4.
        assertEquals(4, prefs().getInt("CALORIESGOAL", -1));
        pickGoal(R.id.textViewCaloriesGoal, R.id.view_number_picker2, 9);
        assertEquals(9, prefs().getInt("CALORIESGOAL", -1));
        // Index 9 shows a goal of 2000, so the same 1000 calories now fill half the ring.
        assertEquals("2000", ((TextView) fragment.getView().findViewById(R.id.textViewCaloriesGoal)).getText().toString());
        assertEquals("1000 50", shown(pages.getCaloriesFragment()));
    }

    /** Date, steps, calories, complete, run distance, run time, sleep, awakened sleep of each row. */
    private String records() {
        // Rows come out in day order; each row's 8 columns are joined by spaces and the row ends
        // with a comma and a space.
        Cursor cursor = new MyDBHelper(app).getReadableDatabase().rawQuery("select recordDate, recordStep, recordCalories,"
                + " recordIsComplete, recordRunDistance, recordRunTime, recordSleep, recordAwakenedSleep"
                + " from spectre_record order by recordDate", null);
        StringBuilder rows = new StringBuilder();
        while (cursor.moveToNext()) {
            for (int i = 0; i < 8; i++) rows.append(cursor.getString(i)).append(i < 7 ? " " : ", ");
        }
        cursor.close();
        return rows.toString();
    }

    @Test
    public void syncStoresTheMissedDaysTodayAndTheBattery() {
        StandInWatch watch = StandInWatch.install("MEC-01", MAC);
        watch.setBattery(64);
        watch.setVersion("SpectreX-V05B");
        for (int ago = 0; ago < 3; ago++) {
            // Calendar months count from 0, hence the +1; ago 0, 1 and 2 seed today, yesterday and
            // the day before.
            watch.seedDay(day(ago).get(Calendar.MONTH) + 1, day(ago).get(Calendar.DAY_OF_MONTH),
                    3000 - 1000 * ago, 300 - 100 * ago, 400, 100, 600, 5000 - 1000 * ago);
        }
        // the last sync was the day before yesterday
        record(2, 0, 0, 0, 0, 0);
        showDashboard("0");
        click(R.id.imageRefreshButton2);
        String success = app.getString(R.string.time_sync_success);
        waitFor("the sync", 5000, () -> success.equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(64, prefs().getInt("BATTERY", -1));
        assertEquals("SpectreX-V05B", prefs().getString("watchversion", null));
        // The row from two days ago is replaced rather than duplicated, leaving 3 rows; past days
        // are stored as complete (1) and today as 0, with steps 3000 − 1000·ago, calories 300 −
        // 100·ago and run distance 5000 − 1000·ago.
        assertEquals(date(2) + " 1000 100 1 3000 600 400 300, " + date(1) + " 2000 200 1 4000 600 400 300, "
                + date(0) + " 3000 300 0 5000 600 400 300, ", records());
        // Today's 3000 steps over the 8000 goal is 37.5, shown as 37.
        assertEquals("3000 37", shown(pages.getStepFragment()));
    }

    @Test
    public void aWatchOutOfRangeIsTriedTwiceThenTheNoticeShows() {
        StandInWatch.install("MEC-01", MAC).setInRange(false);
        showDashboard("0");
        click(R.id.imageRefreshButton2);
        waitFor("the notice", 5000, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog && dialog.isShowing();
        });
        // Two BluetoothGatt objects means the first attempt and one retry.
        assertEquals(2, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).getBluetoothGatts().size());
    }

    @Test
    public void afterAConfigurationChangeTheValuesGoToThePagesThePagerShows() {
        showDashboard("0");
        host.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The recreated activity holds a new ActivityFragment, so the field is replaced.
        fragment = (ActivityFragment) host.get().getSupportFragmentManager().getFragments().get(0);
        // A FragmentPagerAdapter tags its pages android:switcher:<pager id>:<position>; this finds
        // the step page the pager actually shows, not the one the adapter getter returns.
        Fragment shownStepPage = fragment.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
        assertEquals("0 0", shown(shownStepPage));
        record(0, 4000, 0, 0, 0, 0);
        click(R.id.textViewDay);
        // The day click's value reaches that page: 4000 / 8000 = 50.
        assertEquals("4000 50", shown(shownStepPage));
    }
}
