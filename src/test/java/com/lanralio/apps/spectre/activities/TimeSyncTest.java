/*
 * Exercises SyncTimeActivity's refresh and finish buttons with Robolectric. Against an in-range
 * StandInWatch, refresh must end in the success toast with the watch clock close to the phone's;
 * against one out of range it must end in an alert after two connection attempts. A third test
 * checks that leaving through Finish after registration leaves no delayed start of another
 * activity behind.
 */
package com.lanralio.apps.spectre.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.lanralio.apps.spectre.AppTestBase;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.standin.StandInWatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** SyncTimeActivity's refresh sets the watch's clock to the phone's. */
public class TimeSyncTest extends AppTestBase {
    private static final String MAC = "C4:BE:84:0A:1B:2C";

    @Test
    public void refreshSetsTheWatchClockToThePhoneTime() {
        registerUser("Ann", "km", MAC, "MEC-W1");
        StandInWatch watch = StandInWatch.install("MEC-W1", MAC);
        // Built with no extras, so the fromRegister path is not taken here.
        SyncTimeActivity activity = Robolectric.buildActivity(SyncTimeActivity.class).setup().get();

        activity.findViewById(R.id.imageRefreshButton).performClick();
        String success = app.getString(R.string.time_sync_success);
        waitFor("the success toast", 3000, () -> success.equals(ShadowToast.getTextOfLatestToast()));

        // The watch clock must be within 3000 ms of now, which covers the wait of up to 3 s for
        // the toast.
        long apart = Math.abs(watch.clock().getTimeInMillis() - System.currentTimeMillis());
        assertTrue("watch clock " + apart + " ms off", apart < 3000);
    }

    /** Opened after the hands are set, Find watch leaves before the return to MainActivity. */
    @Test
    public void leavingByFindWatchCancelsTheReturnToMain() {
        // The fromRegister extra is what sets up the delayed return that this test expects to be
        // cancelled.
        ActivityController<SyncTimeActivity> screen = Robolectric.buildActivity(SyncTimeActivity.class,
                new Intent(app, SyncTimeActivity.class).putExtra("fromRegister", true)).setup();
        screen.get().findViewById(R.id.buttonFinish).performClick();
        // getNextStartedActivity also removes the ConnectActivity start from the queue, so a later
        // null means nothing else was started.
        assertEquals(ConnectActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        screen.pause().stop().destroy();

        // Idles past 11 s, so any delayed start still pending would have run and been queued.
        idleUntil(System.currentTimeMillis() + 11000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void outOfRangeOneRetryThenTheNotice() {
        registerUser("Ann", "km", MAC, "MEC-W1");
        StandInWatch.install("MEC-W1", MAC).setInRange(false);
        SyncTimeActivity activity = Robolectric.buildActivity(SyncTimeActivity.class).setup().get();

        activity.findViewById(R.id.imageRefreshButton).performClick();
        waitFor("the notice", 3000, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog && dialog.isShowing();
        });
        // Each connection attempt creates one BluetoothGatt on the shadow device, so 2 is the
        // first try plus a single retry.
        int attempts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).getBluetoothGatts().size();
        assertEquals(2, attempts);
    }
}
