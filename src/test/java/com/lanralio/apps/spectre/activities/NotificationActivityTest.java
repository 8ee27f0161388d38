/*
 * Tests cover NotificationActivity's per-app switches and the time sync it runs on opening. The
 * switch test checks each row against what NotificationMonitorService does with a notification
 * posted from that row's package, read through BLENotificationService's static haveSMS and haveSNS
 * flags. It then reopens the screen to see that the choices persist. The sync test compares the
 * watch clock with the phone's once the success toast shows, then checks that the destroyed screen
 * has left the bus.
 */
package com.lanralio.apps.spectre.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.lanralio.apps.spectre.AppTestBase;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.services.BLENotificationService;
import com.lanralio.apps.spectre.services.NotificationMonitorService;
import com.lanralio.apps.spectre.standin.StandInWatch;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class NotificationActivityTest extends AppTestBase {

    /**
     * Each call builds a new NotificationActivity, so the second call shows what the first
     * screen's switches stored.
     */
    private ListView showList() {
        // no time sync on this resume
        prefs().edit().putInt("NotificationFlag", 1).commit();
        return Robolectric.setupActivity(NotificationActivity.class).findViewById(R.id.listView);
    }

    /** The alert flags the monitor service raised for one notification of the package. */
    private static String flagsFor(NotificationMonitorService monitor, String packageName) {
        // A bare notification is posted with the package as both package and op-package, id 1, and
        // this process's user handle.
        monitor.onNotificationPosted(new StatusBarNotification(packageName, packageName, 1, null, 0, 0, 0,
                new Notification(), Process.myUserHandle(), 0));
        String flags = (BLENotificationService.haveSMS ? "sms" : "") + (BLENotificationService.haveSNS ? "sns" : "");
        // Both flags are cleared after each read, so an earlier on result cannot leak into the
        // next off check.
        BLENotificationService.haveSMS = false;
        BLENotificationService.haveSNS = false;
        return flags;
    }

    @Test
    public void eachSwitchTurnsOnTheAlertsOfItsAppInTheMonitorService() {
        ListView list = showList();
        // A created service is placed in the static field before any notification is posted.
        BLENotificationService.bLENotificationService = Robolectric.buildService(BLENotificationService.class).create().get();
        NotificationMonitorService monitor = Robolectric.buildService(NotificationMonitorService.class).create().get();
        String[] names = {"Line", "Gmail / Email", "WeChat", "Skype", "Facebook", "WhatsApp"};
        String[] packages = {"jp.naver.line.android", "com.google.android.gm", "com.tencent.mm", "com.skype.raider",
                "com.facebook.katana", "com.whatsapp"};
        // getChildCount counts only laid-out rows, so all six must be on screen for the index
        // lookups below.
        assertEquals(6, list.getChildCount());
        for (int i = 0; i < 6; i++) {
            assertEquals(names[i], ((TextView) list.getChildAt(i).findViewById(R.id.textViewAppName)).getText().toString());
            assertEquals(names[i] + " off", "", flagsFor(monitor, packages[i]));
            list.getChildAt(i).findViewById(R.id.switchNotification).performClick();
            // Once its switch is on, Gmail / Email at index 1 raises the sms flag and every other
            // app raises the sns flag.
            assertEquals(names[i] + " on", i == 1 ? "sms" : "sns", flagsFor(monitor, packages[i]));
        }
        // WeChat at index 2 is switched back off, so it is the only unchecked row when the screen
        // is rebuilt.
        list.getChildAt(2).findViewById(R.id.switchNotification).performClick();

        ListView again = showList();
        for (int i = 0; i < 6; i++) {
            assertEquals(names[i], i != 2, ((Switch) again.getChildAt(i).findViewById(R.id.switchNotification)).isChecked());
        }
        // WhatsApp's choice is stored under the key named by the notification_whatsapp string.
        assertTrue(prefs().getBoolean(app.getString(R.string.notification_whatsapp), false));
    }

    @Test
    public void openingTheScreenSetsTheWatchClock() {
        registerUser("Ann", "0", "C4:BE:84:0A:1B:5D", "MEC-W1");
        StandInWatch watch = StandInWatch.install("MEC-W1", "C4:BE:84:0A:1B:5D");
        // Unlike showList, NotificationFlag is not set here, so opening the screen runs the time
        // sync.
        ActivityController<NotificationActivity> screen = Robolectric.buildActivity(NotificationActivity.class).setup();
        String success = app.getString(R.string.time_sync_success);
        waitFor("the success toast", 5000, () -> success.equals(ShadowToast.getTextOfLatestToast()));
        // Within 3 s counts as set to phone time, allowing for the wait and the sync itself.
        long apart = Math.abs(watch.clock().getTimeInMillis() - System.currentTimeMillis());
        assertTrue("watch clock " + apart + " ms off", apart < 3000);

        // a closed screen takes no more sync events
        screen.pause().stop().destroy();
        // Once destroyed, the activity must no longer be registered on the default bus.
        assertFalse(EventBus.getDefault().isRegistered(screen.get()));
    }
}
