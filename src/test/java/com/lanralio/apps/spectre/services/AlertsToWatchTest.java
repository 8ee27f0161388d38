/*
 * Runs NotificationMonitorService and BLENotificationService under Robolectric with a
 * StandInWatch, and checks which alerts reach the watch and how many connections were tried.
 * Notifications enter through the monitor, while calls and SMS enter through broadcasts to the
 * manifest's receiver. The service is built from the start intent the app queued, because
 * Robolectric does not start services by itself. Sends happen on the service's repeating tick, so
 * tests wait or idle across several seconds and count BluetoothGatt objects on the shadow device
 * as connection attempts.
 */
package com.lanralio.apps.spectre.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.lanralio.apps.spectre.AppTestBase;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.standin.StandInWatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.Collections;

/** A notification, a call or an SMS reaches the watch on the service's 7 s timer. */
public class AlertsToWatchTest extends AppTestBase {
    private static final String MAC = "C4:BE:84:0A:1B:2C";

    private NotificationMonitorService monitor;

    /**
     * A notification carrying only the package name, with id 1, an empty Notification and a post
     * time of now.
     */
    private static StatusBarNotification posted(String pkg) {
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, new Notification(),
                Process.myUserHandle(), null, System.currentTimeMillis());
    }

    /** A registered user with WhatsApp's switch on; the first notification starts the service. */
    private ServiceController<BLENotificationService> startServices() {
        registerUser("Ann", "km", MAC, "MEC-W1");
        prefs().edit().putBoolean(app.getString(R.string.notification_whatsapp), true).commit();
        // Only created; the listener is called directly rather than bound by the system.
        monitor = Robolectric.buildService(NotificationMonitorService.class).create().get();
        // This first post is what queues the start intent used on the next line.
        monitor.onNotificationPosted(posted("com.whatsapp"));
        // as the system does on the listener's startService
        return Robolectric.buildService(BLENotificationService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    @Test
    public void anEnabledAppsNotificationReachesTheWatchAndADisabledOnesDoesNot() {
        StandInWatch watch = StandInWatch.install("MEC-W1", MAC);
        ServiceController<BLENotificationService> service = startServices();
        // This package's switch was never turned on, so its post must not lead to a frame.
        monitor.onNotificationPosted(posted("com.google.android.gm"));
        monitor.onNotificationPosted(posted("com.whatsapp"));
        waitFor("an alert on the watch", 10000, () -> !watch.alerts().isEmpty());

        // Gmail's switch is off: no SMS frame went before the notification frame.
        assertEquals(Collections.singletonList("notification"), watch.alerts());
        service.destroy();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent phoneState(String state) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
    }

    /** The manifest's receiver: a ringing call and an SMS go out over one link, call first. */
    @Test
    public void aRingingCallAndAnSmsOnALockedPhoneReachTheWatch() {
        StandInWatch watch = StandInWatch.install("MEC-W1", MAC);
        registerUser("Ann", "km", MAC, "MEC-W1");
        // Restricted input mode puts the keyguard in its locked state for the receiver.
        shadowOf(app.getSystemService(KeyguardManager.class)).setInRestrictedInputMode(true);
        // The first IDLE broadcast leads the receiver to queue the service's start, which is then
        // run as the real service.
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
        ServiceController<BLENotificationService> service = Robolectric.buildService(
                BLENotificationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK));
        // An IDLE then OFFHOOK sequence, a call picked up or placed, must leave haveCall unset.
        assertFalse(BLENotificationService.haveCall);

        broadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        waitFor("both alerts on the watch", 10000, () -> watch.alerts().size() == 2);

        assertEquals(Arrays.asList("call", "sms"), watch.alerts());
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        // A single BluetoothGatt means both alerts went out over one connection.
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
        service.destroy();
    }

    /**
     * Polling goes on after ticks that could not send: the first before anyone registered, the
     * second while another screen held the link. A start command during the third one's send is
     * taken too.
     */
    @Test
    public void pollingGoesOnAfterTicksThatCouldNotSend() throws Exception {
        StandInWatch watch = StandInWatch.install("MEC-W1", MAC);
        // Time base for the idling below, given a 7 s tick.
        long start = System.currentTimeMillis();
        ServiceController<BLENotificationService> service =
                Robolectric.buildService(BLENotificationService.class).create().startCommand(0, 1);
        broadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        // Idles past 10.5 s, so the first tick comes and goes while no user is registered.
        idleUntil(start + 10500);

        registerUser("Ann", "km", MAC, "MEC-W1");
        FreebeeManager link = FreebeeManager.getInstance(app);
        link.setCallback(new FreebeeManager.FreebeeManagerCallback() {
            public void getDevice(BluetoothDevice device) {}
            public void deviceReady() {}
            public void noDevice() {}
            public void readApi(int code, byte[] buffer) {}
        });
        link.retrieveDevice(MAC);
        waitFor("the other screen's link", 2000, link::isConnect);
        // Idles past 17.5 s while this link is held, covering the second tick.
        idleUntil(start + 17500);
        // Releases the link so the third tick can connect.
        link.disconnectDevice();

        // the third tick's link waits on the main looper, which is not idled here
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        // Two objects means this link's and the third tick's; the loop sleeps in real time and
        // fails once 25 s have passed since the start.
        while (shadowOf(device).getBluetoothGatts().size() < 2) {
            assertTrue("a third tick", System.currentTimeMillis() < start + 25000);
            Thread.sleep(20);
        }
        // A second start command arrives while the third tick is still sending.
        service.startCommand(0, 2);
        waitFor("the SMS on the watch", 3000, () -> !watch.alerts().isEmpty());
        // The SMS is delivered exactly once.
        assertEquals(Collections.singletonList("sms"), watch.alerts());
        service.destroy();
    }

    @Test
    public void outOfRangeTheSendIsRetriedFiveTimes() {
        StandInWatch watch = StandInWatch.install("MEC-W1", MAC);
        watch.setInRange(false);
        ServiceController<BLENotificationService> service = startServices();
        monitor.onNotificationPosted(posted("com.whatsapp"));
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        // Six attempts is the first send plus five retries.
        waitFor("six attempts", 10000, () -> shadowOf(device).getBluetoothGatts().size() >= 6);
        // A further 500 ms with no change shows the count stays at six.
        long settled = System.currentTimeMillis() + 500;
        waitFor("no further attempt", 1000, () -> System.currentTimeMillis() > settled);

        assertEquals(6, shadowOf(device).getBluetoothGatts().size());
        assertTrue(watch.alerts().isEmpty());
        service.destroy();
    }
}
