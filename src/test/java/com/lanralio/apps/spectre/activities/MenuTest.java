/*
 * Tests start MainActivity on a registered install, open the sliding menu from the dashboard's
 * button and tap its entries. Each tap clicks an entry, idles the main looper and pops the intent
 * it started, so null means the entry swapped the fragment in content_frame instead of leaving the
 * screen. The controller field keeps MainActivity for the whole test, so it can be paused while
 * another screen runs and resumed afterwards. Alarm choices are read back from the shared
 * preferences, and AlarmEvent posts are counted on the default EventBus, which AppTestBase resets.
 */
package com.lanralio.apps.spectre.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanralio.apps.spectre.AppTestBase;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.fragments.ActivityFragment;
import com.lanralio.apps.spectre.fragments.HelpFragment;
import com.lanralio.apps.spectre.standin.StandInWatch;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** The side menu of a registered start and the screens it opens. */
public class MenuTest extends AppTestBase {
    private static final String MAC = "C4:BE:84:0A:1B:4E";

    /**
     * Held for the whole test, so the activity can be paused for another screen and restarted
     * afterwards, as the units test does.
     */
    private ActivityController<MainActivity> main;

    /** A registered start, no sync on resume, with the menu opened by the dashboard's button. */
    private MainActivity openMenu(String units) {
        // The user is registered before MainActivity is built, so the activity starts registered,
        // with this user's name and units.
        registerUser("Bob", units, MAC, "MEC-W1");
        // BATTERY 15 is what the menu shows, and NotificationFlag 1 keeps the resume from syncing
        // the time.
        prefs().edit().putInt("BATTERY", 15).putInt("NotificationFlag", 1).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The menu button lives in the content fragment's view, not the activity layout, so it is
        // found through content().
        content().getView().findViewById(R.id.imageButtonMenu).performClick();
        assertTrue(main.get().mSlidingMenu.isMenuShowing());
        return main.get();
    }

    /**
     * This is the fragment currently in content_frame: the dashboard at first, then HelpFragment
     * or ActivityFragment after menu taps.
     */
    private Fragment content() {
        return main.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps a menu entry and returns the screen it starts, if any. */
    private Intent tap(int entry) {
        main.get().findViewById(entry).performClick();
        // Idling lets the work posted by the click run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Pops rather than peeks, so each tap sees only what its own click started.
        return shadowOf(main.get()).getNextStartedActivity();
    }

    private static String started(Intent intent) {
        // The short name is relative to the package, for example .activities.EditTimeActivity.
        return intent.getComponent().getShortClassName();
    }

    @Test
    public void menuShowsUserAndLowBatteryAndOpensEachScreen() {
        // The watch and the stored BATTERY both give 15, so the label reads 15% from either
        // source.
        StandInWatch.install("MEC-W1", MAC).setBattery(15);
        MainActivity activity = openMenu("0");
        assertEquals("Bob", ((TextView) activity.findViewById(R.id.textViewUserName)).getText().toString());
        TextView battery = activity.findViewById(R.id.textViewBattery);
        assertTrue(battery.isShown());
        assertEquals("15%", battery.getText().toString());
        ImageView icon = activity.findViewById(R.id.imageViewBattery);
        // At 15% the icon must be the one created from icon_battery_25.
        assertEquals(R.drawable.icon_battery_25, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Activity while the dashboard shows: the same dashboard syncs with the watch
        Fragment dashboard = content();
        // Tapping Activity while the dashboard already shows starts no screen; a sync with the
        // watch runs and ends in the success toast.
        assertNull(tap(R.id.textViewActivity));
        String success = app.getString(R.string.time_sync_success);
        waitFor("the dashboard's sync", 5000, () -> success.equals(ShadowToast.getTextOfLatestToast()));
        // The same fragment instance stays, not a new dashboard.
        assertSame(dashboard, content());
        assertTrue(dashboard.getView().isShown());

        assertEquals(".activities.EditTimeActivity", started(tap(R.id.textViewTimeSync)));
        assertEquals(".activities.NotificationActivity", started(tap(R.id.textViewNotifications)));
        assertEquals(".activities.AccountActivity", started(tap(R.id.textViewAccount)));
        assertEquals(".activities.AlarmActivity", started(tap(R.id.textViewAlarm)));
        // Help starts no screen; it replaces the content fragment with a HelpFragment.
        assertNull(tap(R.id.textViewHelp));
        assertTrue(content() instanceof HelpFragment);
        assertTrue(content().getView().isShown());
        // The menu is opened again so the Activity entry can be tapped from the Help screen.
        activity.mSlidingMenu.showMenu();
        // From Help, Activity swaps in an ActivityFragment, where the same tap on the dashboard
        // only synced.
        assertNull(tap(R.id.textViewActivity));
        assertTrue(content() instanceof ActivityFragment);
        assertTrue(content().getView().isShown());
    }

    @Test
    public void accountEditToMilesIsFollowedByTheDashboard() {
        MainActivity activity = openMenu("0");
        // The TextView is kept so the same view can be read after the units change; with units 0
        // it shows 5.0km.
        TextView runGoal = content().getView().findViewById(R.id.textViewRunGoalD);
        assertEquals("5.0km", runGoal.getText().toString());
        Intent intent = tap(R.id.textViewAccount);
        // MainActivity is paused and stopped as if the user had moved on to the account screen.
        main.pause().stop();

        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
        // The form is filled from the stored profile: registerUser's fixed 170, 60 and 01/01/1990
        // with the name Bob.
        assertEquals("Bob 170 60 01/01/1990", text(account, R.id.editTextName) + " " + text(account, R.id.editTextHeight)
                + " " + text(account, R.id.editTextWeight) + " " + text(account, R.id.editTextBirthday));
        assertFalse(((RadioButton) account.findViewById(R.id.radioButtonMile)).isChecked());
        account.findViewById(R.id.radioButtonMile).performClick();
        // Saving an edit only finishes the screen; unlike the first run, no ConnectActivity is
        // started.
        account.findViewById(R.id.buttonSave).performClick();
        assertTrue(account.isFinishing());
        assertNull(shadowOf(account).getNextStartedActivity());
        SQLiteDatabase db = new MyDBHelper(app).getReadableDatabase();
        // Still one row, now with units 1, so the edit updated the user instead of inserting
        // another.
        Cursor c = db.rawQuery("select count(*), units from spectre_user", null);
        c.moveToFirst();
        assertEquals("1 1", c.getInt(0) + " " + c.getString(1));
        c.close();
        db.close();

        // The restart, start and resume order mirrors a return to MainActivity from the finished
        // account screen.
        main.restart().start().resume();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The goal number stays 5.0 and only the unit changes, read from the TextView kept before
        // the edit.
        assertEquals("5.0mile", runGoal.getText().toString());
    }

    private static String text(AccountActivity account, int id) {
        return ((EditText) account.findViewById(id)).getText().toString();
    }

    public static class AlarmEvents {
        int count;

        @Subscribe
        public void onEvent(AlarmActivity.AlarmEvent event) {
            count++;
        }
    }

    @Test
    public void alarmFromMenuSavesDaysTimeRepeatAndKeepsPrevious() {
        // This sets up the earlier alarm: Monday only, 7:30, switched on. Set must move it to the
        // _b keys checked below.
        prefs().edit().putBoolean("isMon", true).putInt("hour", 7).putInt("min", 30)
                .putBoolean("alarm", true).commit();
        openMenu("0");
        AlarmEvents events = new AlarmEvents();
        EventBus.getDefault().register(events);

        AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class, tap(R.id.textViewAlarm)).setup().get();
        // Monday is toggled off from its stored on, and Tuesday and Saturday are toggled on,
        // leaving Tuesday and Saturday.
        alarm.findViewById(R.id.buttonM).performClick();
        alarm.findViewById(R.id.buttonTue).performClick();
        alarm.findViewById(R.id.buttonSat).performClick();
        TimePicker picker = alarm.findViewById(R.id.timePicker);
        picker.setHour(21);
        // a minute the clock doesn't show, which a picker's own minute can't pass for
        int minute = (Calendar.getInstance().get(Calendar.MINUTE) + 30) % 60;
        picker.setMinute(minute);
        ((Switch) alarm.findViewById(R.id.switch1)).setChecked(true);
        alarm.findViewById(R.id.buttonSet).performClick();

        // Days run Monday to Sunday, then hour:min, repeat and alarm. Each boolean default is the
        // opposite of its expected value, so an absent key fails the check.
        assertEquals("false true false false false true false 21:" + minute + " true true",
                String.format("%b %b %b %b %b %b %b %d:%d %b %b", prefs().getBoolean("isMon", true),
                        prefs().getBoolean("isTue", false), prefs().getBoolean("isWed", true),
                        prefs().getBoolean("isThu", true), prefs().getBoolean("isFri", true),
                        prefs().getBoolean("isSat", false), prefs().getBoolean("isSun", true),
                        prefs().getInt("hour", 0), prefs().getInt("min", 0),
                        prefs().getBoolean("isRepeat", false), prefs().getBoolean("alarm", false)));
        // The _b keys hold the alarm from before this Set, and again each default is the opposite
        // of what is expected.
        assertEquals("true false 7:30 false true",
                String.format("%b %b %d:%d %b %b", prefs().getBoolean("isMon_b", false),
                        prefs().getBoolean("isTue_b", true), prefs().getInt("hour_b", 0),
                        prefs().getInt("min_b", 0), prefs().getBoolean("isRepeat_b", true),
                        prefs().getBoolean("alarm_b", false)));
        // One Set posts exactly one AlarmEvent.
        assertEquals(1, events.count);
        assertTrue(alarm.isFinishing());

        // reopened, the saved time shows; Set without a change keeps it
        AlarmActivity again = Robolectric.buildActivity(AlarmActivity.class, tap(R.id.textViewAlarm)).setup().get();
        TimePicker shown = again.findViewById(R.id.timePicker);
        // The reopened picker shows the saved hour and minute, not the clock's.
        assertEquals("21:" + minute, shown.getHour() + ":" + shown.getMinute());
        again.findViewById(R.id.buttonSet).performClick();
        // Set without touching the picker keeps the saved time. A picker falling back to the
        // clock's minute would fail here, because the minute was chosen 30 away from it.
        assertEquals("21:" + minute, prefs().getInt("hour", 0) + ":" + prefs().getInt("min", 0));
    }
}
