/*
 * Checks the firmware update screen that opens from the sync screen's Done button, with
 * Robolectric standing in for the device. Each test registers a user with the MAC above, clicks
 * through SyncTimeActivity, and starts DfuActivity from the intent that click produced. The tests
 * then play the update service by sending the library's local broadcasts. They assert what the
 * screen shows and what it starts after progress, completion or an error.
 */
package com.lanralio.apps.spectre.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanralio.apps.spectre.AppTestBase;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.activities.EditTimeActivity;
import com.lanralio.apps.spectre.activities.SyncTimeActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class DfuActivityTest extends AppTestBase {

    private static final String MAC = "C4:7C:8D:6A:01:02";

    /** From the Sync screen's Update button: package sent, progress shown, then the hands. */
    @Test
    public void updateFromSyncScreenShowsProgressThenOpensEditTime() {
        ActivityController<DfuActivity> dfu = openFromSyncScreen();

        // The update service is started during setup. The default of 0 for the resource id makes a
        // missing extra fail the comparison.
        Intent service = shadowOf(dfu.get()).getNextStartedService();
        assertEquals(DfuService.class.getName(), service.getComponent().getClassName());
        assertEquals(MAC, service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(R.raw.firmware_placeholder,
                service.getIntExtra(DfuBaseService.EXTRA_FILE_RES_ID, 0));

        // A progress value of 42 must be shown as "42%".
        report(DfuBaseService.BROADCAST_PROGRESS, 42);
        TextView progress = (TextView) dfu.get().findViewById(R.id.textViewProgress);
        assertEquals("42%", progress.getText().toString());

        // PROGRESS_COMPLETED is the library's completion marker. The screen should answer it by
        // opening EditTimeActivity with fromDFU set and finishing itself.
        report(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.PROGRESS_COMPLETED);
        Intent next = shadowOf(dfu.get()).getNextStartedActivity();
        assertEquals(EditTimeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromDFU", false));
        assertTrue(dfu.get().isFinishing());
        dfu.pause(); // the library's receiver is static: drop this test's listener
    }

    @Test
    public void reportedErrorShowsNoticeAndKeepsStoredWatch() {
        ActivityController<DfuActivity> dfu = openFromSyncScreen();

        // A disconnect error must bring up a dialog with the update_failed text and leave the
        // saved watch MAC in place.
        report(DfuBaseService.BROADCAST_ERROR, DfuBaseService.ERROR_DEVICE_DISCONNECTED);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.update_failed),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The default of "" makes a removed key fail the comparison.
        assertEquals(MAC, prefs().getString("watchMacSp", ""));
        // Same listener cleanup as in the first test.
        dfu.pause();
    }

    private ActivityController<DfuActivity> openFromSyncScreen() {
        registerUser("Ann", "km", MAC, "MEC1234");
        SyncTimeActivity sync = Robolectric.buildActivity(SyncTimeActivity.class).setup().get();
        // Done is the button that leads to the update screen; the next assertion checks that it
        // started DfuActivity.
        sync.findViewById(R.id.buttonDone).performClick();
        Intent intent = shadowOf(sync).getNextStartedActivity();
        assertEquals(DfuActivity.class.getName(), intent.getComponent().getClassName());
        // Building the activity from the captured intent carries that intent's extras. setup()
        // runs the lifecycle up to resume, which starts the service.
        return Robolectric.buildActivity(DfuActivity.class, intent).setup();
    }

    /** Stands in for the service and the watch: the library's own progress broadcast. */
    private void report(String action, int data) {
        // The MAC goes into each report so it names the same device the update was started for.
        // The data is a progress percentage or an error code.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(action)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, MAC)
                .putExtra(DfuBaseService.EXTRA_DATA, data));
        // LocalBroadcastManager delivers through the main looper, so idling it runs the receiver
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
