/*
 * Drives EditTimeActivity under Robolectric against a StandInWatch installed at the registered
 * user's address, and checks what the watch records after Set is clicked. Each test registers the
 * user, installs the watch, opens the screen and waits for the hands to stop before any click.
 * Results are read from the watch's hands time, phone time, stopped state and sgcode, and from the
 * activity the screen starts next.
 */
package com.lanralio.apps.spectre.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.NumberPicker;

import com.lanralio.apps.spectre.AppTestBase;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.standin.StandInWatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** EditTimeActivity stops the hands, then Set sends the hands' time with the phone's. */
public class SetHandsTest extends AppTestBase {
    private static final String MAC = "C4:BE:84:0A:1B:2C";

    /**
     * Builds and sets up the activity with the given extras, then waits up to 3 s for the watch to
     * report stopped hands, so callers always start from the stopped state.
     */
    private EditTimeActivity open(StandInWatch watch, Bundle extras) {
        Intent intent = new Intent(app, EditTimeActivity.class);
        intent.putExtras(extras);
        EditTimeActivity activity = Robolectric.buildActivity(EditTimeActivity.class, intent).setup().get();
        waitFor("the hands to stop", 3000, watch::handsStopped);
        return activity;
    }

    /**
     * Whole seconds between the two instants in either order; integer division truncates, so 3999
     * ms counts as 3.
     */
    private static long secondsApart(Calendar a, Date b) {
        return Math.abs(a.getTimeInMillis() - b.getTime()) / 1000;
    }

    @Test
    public void setSendsThePickedHandsTimeWithThePhoneTime() throws Exception {
        registerUser("Ann", "km", MAC, "MEC-W1");
        StandInWatch watch = StandInWatch.install("MEC-W1", MAC);
        // as MenuFragment's "Time sync" opens it
        EditTimeActivity activity = open(watch, new Bundle());
        View set = activity.findViewById(R.id.buttonSet);
        assertEquals(View.VISIBLE, set.getVisibility());

        activity.findViewById(R.id.relativeLayoutHour).performClick();
        AlertDialog hourDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker picker = hourDialog.findViewById(R.id.view_number_picker);
        // setValue does not call the value-change listener, so the next line calls the listener
        // the dialog registered, moving from 10 to 4 as a turn of the picker would.
        picker.setValue(4);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 10, 4);
        hourDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog's confirm before Set is clicked, so Set sees the new
        // hour.
        shadowOf(Looper.getMainLooper()).idle();
        set.performClick();
        // The send is taken as finished once the screen has started its next activity.
        waitFor("SyncTimeActivity", 3000, () -> shadowOf(activity).peekNextStartedActivity() != null);

        // Only the hour was turned to 4; the rest is the untouched 10:30, as the Arabic test also
        // shows.
        assertEquals("04:10:30", watch.handsTime());
        // The phone time carries only HH:mm:ss, so it parses onto the epoch day and is moved onto
        // today before the comparison.
        Date phone = new SimpleDateFormat("HH:mm:ss").parse(watch.phoneTimeSent());
        Calendar sent = Calendar.getInstance();
        Calendar now = Calendar.getInstance();
        sent.setTime(phone);
        sent.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        // Allows up to 3 whole seconds between the send and this check.
        assertTrue(secondsApart(sent, now.getTime()) <= 3);
        // The hands must be running again by the time SyncTimeActivity has been started.
        assertEquals(false, watch.handsStopped());
        assertEquals(SyncTimeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The ar qualifier runs the screen in the Arabic locale; the hands' time must still arrive as
     * ASCII digits, here the untouched 10:10:30.
     */
    @Test
    @Config(qualifiers = "ar")
    public void onAPhoneWithArabicDigitsTheTimeGoesInAsciiDigits() {
        registerUser("Ann", "km", MAC, "MEC-W1");
        StandInWatch watch = StandInWatch.install("MEC-W1", MAC);
        EditTimeActivity activity = open(watch, new Bundle());
        activity.findViewById(R.id.buttonSet).performClick();
        waitFor("SyncTimeActivity", 3000, () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("10:10:30", watch.handsTime());
    }

    /** As on a return from the Bluetooth settings: onStop dropped the link, Set waits for a new one. */
    @Test
    public void afterLeavingAndComingBackSetStillReachesTheWatch() {
        registerUser("Ann", "km", MAC, "MEC-W1");
        StandInWatch watch = StandInWatch.install("MEC-W1", MAC);
        ActivityController<EditTimeActivity> screen = Robolectric.buildActivity(EditTimeActivity.class,
                new Intent(app, EditTimeActivity.class).putExtras(new Bundle())).setup();
        waitFor("the hands to stop", 3000, watch::handsStopped);
        // Drives the screen out to stopped and back to resumed in the order the system uses.
        screen.pause().stop().restart().start().resume();
        View set = screen.get().findViewById(R.id.buttonSet);
        // The click waits for both a visible button and a connected FreebeeManager, the singleton
        // link the screen works through.
        waitFor("Set on a new link", 3000,
                () -> set.getVisibility() == View.VISIBLE && FreebeeManager.getInstance(app).isConnect());
        set.performClick();
        // Only checks that some hands' time arrived, not its value.
        waitFor("the hands' time on the watch", 3000, () -> watch.handsTime() != null);
    }

    @Test
    public void fromSuspendTheSgcodeFollowsOnTheReconnect() {
        registerUser("Ann", "km", MAC, "MEC-W1");
        StandInWatch watch = StandInWatch.install("MEC-W1", MAC);
        Bundle extras = new Bundle();
        // This extra selects the screen's suspend path.
        extras.putBoolean("fromSupend", true);
        EditTimeActivity activity = open(watch, extras);

        activity.findViewById(R.id.buttonSet).performClick();
        // Waits 4 s rather than 3, since the sgcode only follows once the link is made again after
        // Set.
        waitFor("the sgcode", 4000, watch::sgcodeReceived);
        assertEquals(SyncTimeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
