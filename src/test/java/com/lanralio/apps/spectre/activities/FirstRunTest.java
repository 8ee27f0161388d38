/*
 * Tests walk the first run screen by screen, building each activity from the intent its
 * predecessor started and checking what was stored along the way. The full path goes from
 * MainActivity through AccountActivity, ConnectActivity, EditTimeActivity and SyncTimeActivity
 * back to MainActivity, checking the profile and hand time the watch receives. A second test shows
 * that an empty height blocks the save. A third starts EditTimeActivity with the fromDFU extra on
 * a registered install and follows SyncTimeActivity back to MainActivity.
 */
package com.lanralio.apps.spectre.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanralio.apps.spectre.AppTestBase;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.standin.StandInWatch;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.Period;

/** The launcher on a fresh install, the profile, pairing, the hands, back to the launcher. */
public class FirstRunTest extends AppTestBase {
    private static final String MAC = "C4:BE:84:0A:1B:3D";

    /**
     * On a fresh install MainActivity finishes during setup and starts AccountActivity. The
     * account screen is built from that exact intent so its extras match a real launch.
     */
    private AccountActivity launchToAccount() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        return Robolectric.buildActivity(AccountActivity.class, next(main, AccountActivity.class)).setup().get();
    }

    /**
     * Pops the next started intent, so each start can be checked only once. A second call finds
     * null and throws on getComponent.
     */
    private static Intent next(android.app.Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Only the height varies between callers, so an empty string exercises the rejected save.
     * Clicking the miles radio button is what makes units read 1 in the stored row.
     */
    private static void fill(AccountActivity a, String height) {
        ((EditText) a.findViewById(R.id.editTextName)).setText("Ann");
        a.findViewById(R.id.radioButtonMile).performClick();
        ((EditText) a.findViewById(R.id.editTextHeight)).setText(height);
        ((EditText) a.findViewById(R.id.editTextWeight)).setText("72");
        ((EditText) a.findViewById(R.id.editTextBirthday)).setText("15/06/1990");
        a.findViewById(R.id.buttonSave).performClick();
    }

    private int userRows() {
        SQLiteDatabase db = new MyDBHelper(app).getReadableDatabase();
        Cursor c = db.rawQuery("select count(*) from spectre_user", null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        db.close();
        return n;
    }

    @Test
    public void firstRunMakesProfilePairsSetsHandsAndReturnsToMain() {
        StandInWatch watch = StandInWatch.install("MEC-W1", MAC);
        AccountActivity account = launchToAccount();
        fill(account, "181");

        // The save put the new row's _id under USERID. The default of 0 matches no row, so
        // moveToFirst below fails if nothing was saved.
        long userId = prefs().getLong("USERID", 0);
        SQLiteDatabase db = new MyDBHelper(app).getReadableDatabase();
        Cursor c = db.rawQuery("select userName,units,height,weight,birth from spectre_user where _id=?",
                new String[]{userId + ""});
        assertTrue(c.moveToFirst());
        // Columns are joined with | so one assertion shows them all. Units 1 is the miles choice
        // made in fill.
        assertEquals("Ann|1|181|72|15/06/1990", c.getString(0) + "|" + c.getString(1) + "|"
                + c.getString(2) + "|" + c.getString(3) + "|" + c.getString(4));
        c.close();
        db.close();
        assertTrue(account.isFinishing());
        Intent connect = next(account, ConnectActivity.class);
        assertTrue(connect.getBooleanExtra("fromRegister", false));
        assertEquals(userId, connect.getLongExtra("userId", 0));

        // pairing: the version is read, then the profile goes to the watch
        ConnectActivity pairing = Robolectric.buildActivity(ConnectActivity.class, connect).setup().get();
        ListView list = pairing.findViewById(R.id.listView);
        // The scan fills the list asynchronously, so the looper is idled until exactly one row
        // appears.
        waitFor("the watch listed", 2000, () -> list.getCount() == 1);
        // getView builds a row for the click, and performItemClick runs the activity's item
        // listener for position 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // peek leaves the intent queued so next below can still pop and check it.
        waitFor("the way on to the hands", 3000, () -> shadowOf(pairing).peekNextStartedActivity() != null);
        // Age is whole years since 15/06/1990 as of today, for example 35 on any day from
        // 15/06/2025 to 14/06/2026. This keeps the expected profile correct as the date moves on.
        int age = Period.between(LocalDate.of(1990, 6, 15), LocalDate.now()).getYears();
        // The profile the watch received must be height, weight and age, separated by spaces.
        assertEquals("181 72 " + age, watch.profile());
        assertTrue(prefs().getBoolean("ISREGISTER", false));
        Intent editIntent = next(pairing, EditTimeActivity.class);
        assertTrue(editIntent.getBooleanExtra("fromRegister", false));

        EditTimeActivity edit = Robolectric.buildActivity(EditTimeActivity.class, editIntent).setup().get();
        // Set is pressed only once the watch reports its hands stopped.
        waitFor("the hands to stop", 3000, watch::handsStopped);
        edit.findViewById(R.id.buttonSet).performClick();
        waitFor("SyncTimeActivity", 3000, () -> shadowOf(edit).peekNextStartedActivity() != null);
        // After Set, the watch must report its hands at 10:10:30.
        assertEquals("10:10:30", watch.handsTime());
        assertTrue(edit.isFinishing());
        Intent sync = next(edit, SyncTimeActivity.class);
        assertTrue(sync.getBooleanExtra("fromRegister", false));

        SyncTimeActivity syncTime = Robolectric.buildActivity(SyncTimeActivity.class, sync).setup().get();
        // SyncTimeActivity gets up to 13 s of real time to start the next screen.
        waitFor("the way back to MainActivity", 13000, () -> shadowOf(syncTime).peekNextStartedActivity() != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next(syncTime, MainActivity.class))
                .setup().get();
        // On this return MainActivity stays open, unlike at the first launch, and shows the saved
        // name.
        assertFalse(main.isFinishing());
        assertEquals("Ann", ((TextView) main.findViewById(R.id.textViewUserName)).getText().toString());
    }

    @Test
    public void emptyHeightSavesNothingAndSaysSo() {
        AccountActivity account = launchToAccount();
        fill(account, "");

        // contains is used because getLong with a default could not tell an absent key from a
        // stored 0.
        assertEquals(0, userRows());
        assertFalse(prefs().contains("USERID"));
        assertEquals(app.getString(R.string.account_not_saved), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(account).getNextStartedActivity());
        assertFalse(account.isFinishing());
    }

    /** After a firmware update the hands are set, then SyncTimeActivity returns to the launch. */
    @Test
    public void handsSetAfterUpdateReturnToMainWithTheSyncOnResumeBack() {
        // The install is registered first, so the resumed MainActivity and EditTimeActivity see a
        // user and the watch's MAC.
        registerUser("Ann", "0", MAC, "MEC-W1");
        StandInWatch watch = StandInWatch.install("MEC-W1", MAC);
        // NotificationFlag 1 keeps MainActivity from syncing the time on resume.
        prefs().edit().putInt("NotificationFlag", 1).commit();
        // MainActivity is set up, then paused and stopped, so it sits behind EditTimeActivity as
        // after a launch.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        Bundle extras = new Bundle();
        extras.putBoolean("fromDFU", true);
        EditTimeActivity edit = Robolectric.buildActivity(EditTimeActivity.class,
                new Intent(app, EditTimeActivity.class).putExtras(extras)).setup().get();
        waitFor("the hands to stop", 7000, watch::handsStopped);

        edit.findViewById(R.id.buttonSet).performClick();
        waitFor("SyncTimeActivity", 3000, () -> shadowOf(edit).peekNextStartedActivity() != null);
        Intent sync = next(edit, SyncTimeActivity.class);
        assertTrue(sync.getBooleanExtra("fromDFU", false));
        // Set on the fromDFU path stores autoTimeSynFlagDFU as 1 before SyncTimeActivity starts.
        assertEquals(1, prefs().getInt("autoTimeSynFlagDFU", 0));

        SyncTimeActivity syncTime = Robolectric.buildActivity(SyncTimeActivity.class, sync).setup().get();
        waitFor("the way back to MainActivity", 13000, () -> shadowOf(syncTime).peekNextStartedActivity() != null);
        next(syncTime, MainActivity.class);
        // The default of 1 makes this fail if the key was removed rather than set to 0 on the way
        // back.
        assertEquals(0, prefs().getInt("autoTimeSynFlagDFU", 1));
    }
}
