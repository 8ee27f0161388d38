/*
 * Tests start ConnectActivity with the extras of a first-run start for a bare user row and drive
 * its scan against the installed watch. Tapping a listed watch pairs it: the version and MAC go to
 * preferences, a spectre_device row is linked through userDeviceId, and EditTimeActivity follows.
 * A watch named FAC-W1 is listed as MEC DFU and stored as DFU without a GATT connection, leading
 * to SyncTimeActivity with its Done button shown. An out-of-range watch brings up the no-watch
 * panel, and a pause and resume mid-scan starts the scan's time over.
 */
package com.lanralio.apps.spectre.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanralio.apps.spectre.AppTestBase;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.standin.StandInWatch;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The first-run ConnectActivity scans, lists the watch and pairs the tapped one. */
public class PairWatchTest extends AppTestBase {
    private static final String MAC = "C4:BE:84:0A:1B:2C";

    /** ConnectActivity as AccountActivity starts it after saving a profile. */
    private ActivityController<ConnectActivity> startFromRegister(long userId) {
        // The extras give height and weight as ints and the birthday as a string.
        Intent intent = new Intent(app, ConnectActivity.class);
        intent.putExtra("fromRegister", true);
        intent.putExtra("userId", userId);
        intent.putExtra("height", 170);
        intent.putExtra("weight", 60);
        intent.putExtra("birthday", "01/01/1990");
        return Robolectric.buildActivity(ConnectActivity.class, intent).setup();
    }

    /**
     * The row holds only a name; pairing needs just its _id to link the device to.
     */
    private long newUser() {
        SQLiteDatabase db = new MyDBHelper(app).getWritableDatabase();
        ContentValues user = new ContentValues();
        user.put("userName", "Ann");
        long userId = db.insert("spectre_user", null, user);
        db.close();
        return userId;
    }

    @Test
    public void tappingTheListedWatchPairsItWithItsVersion() {
        StandInWatch watch = StandInWatch.install("MEC-W1", MAC);
        watch.setVersion("SpectreX-V05B");
        long userId = newUser();
        ConnectActivity activity = startFromRegister(userId).get();
        ListView list = activity.findViewById(R.id.listView);
        // The list becomes visible once the scan ends, which is given up to 9 s of real time.
        waitFor("the scan to end", 9000, () -> list.getVisibility() == View.VISIBLE);
        assertEquals(1, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("MEC-W1", ((TextView) row.findViewById(R.id.textViewProductName)).getText().toString());

        list.performItemClick(row, 0, 0);
        waitFor("EditTimeActivity", 3000, () -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditTimeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(true, next.getBooleanExtra("fromRegister", false));
        // The version set on the watch must have been read and stored during pairing.
        assertEquals("SpectreX-V05B", prefs().getString("watchVersionSp", ""));
        assertEquals(MAC, prefs().getString("watchMacSp", ""));
        assertEquals(userId, prefs().getLong("USERID", 0));
        SQLiteDatabase db = new MyDBHelper(app).getReadableDatabase();
        // The query joins through spectre_user.userDeviceId, so it finds the row only if pairing
        // both inserted the device and linked it to this user.
        Cursor c = db.rawQuery("select deviceMac, deviceName, deviceUserId from spectre_device"
                + " where _id = (select userDeviceId from spectre_user where _id = ?)",
                new String[]{userId + ""});
        c.moveToFirst();
        assertEquals(MAC, c.getString(0));
        assertEquals("MEC-W1", c.getString(1));
        // deviceUserId is compared as text, the user id as a string.
        assertEquals(userId + "", c.getString(2));
        c.close();
        db.close();
    }

    @Test
    public void aWatchInUpdateModeIsStoredWithoutConnectingAndOffersTheUpdate() {
        StandInWatch.install("FAC-W1", MAC);
        ConnectActivity activity = startFromRegister(newUser()).get();
        ListView list = activity.findViewById(R.id.listView);
        waitFor("the watch listed", 2000, () -> list.getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("MEC DFU", ((TextView) row.findViewById(R.id.textViewProductName)).getText().toString());
        list.performItemClick(row, 0, 0);

        // This is read straight after the click with no wait, as the update-mode path stores DFU
        // without connecting.
        assertEquals("DFU", prefs().getString("watchVersionSp", ""));
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        // The shadow's record shows no BluetoothGatt opened for this MAC.
        assertEquals(0, shadowOf(device).getBluetoothGatts().size());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SyncTimeActivity.class.getName(), next.getComponent().getClassName());
        SyncTimeActivity sync = Robolectric.buildActivity(SyncTimeActivity.class, next).setup().get();
        // The SyncTimeActivity reached this way shows its Done button.
        assertEquals(View.VISIBLE, sync.findViewById(R.id.buttonDone).getVisibility());
    }

    @Test
    public void withTheWatchOutOfRangeTheNoWatchPanelShows() {
        StandInWatch.install("MEC-W1", MAC).setInRange(false);
        ConnectActivity activity = startFromRegister(newUser()).get();
        View noWatch = activity.findViewById(R.id.relativeLayoutNoWatch);
        waitFor("the no-watch panel", 9000, () -> noWatch.getVisibility() == View.VISIBLE);
        // With no watch found, the list stays empty behind the panel.
        assertEquals(0, ((ListView) activity.findViewById(R.id.listView)).getCount());
    }

    /** Back from the Bluetooth settings mid-scan, the new scan runs its full 6 s. */
    @Test
    public void aResumeMidScanGivesTheNewScanItsFullTime() {
        StandInWatch.install("MEC-W1", MAC);
        ActivityController<ConnectActivity> screen = startFromRegister(newUser());
        // A wall-clock start mark, since idleUntil runs the looper until a
        // System.currentTimeMillis() value.
        long start = System.currentTimeMillis();
        View rescan = screen.get().findViewById(R.id.buttonRescan);
        idleUntil(start + 3000);
        // Pausing and resuming 3 s into the first scan starts a new one.
        screen.pause().resume();
        idleUntil(start + 7500);
        // At 7.5 s the first scan's 6 s would be over, but the new scan begun at about 3 s has
        // about 1.5 s left, so Rescan is still gone.
        assertEquals(View.GONE, rescan.getVisibility());
        // The new scan ends around 9 s, inside the 3 s allowed here.
        waitFor("the new scan to end", 3000, () -> rescan.getVisibility() == View.VISIBLE);
    }
}
