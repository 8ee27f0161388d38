/*
 * A stand-in for the watch, used by the tests and the start command: the watch is a device these
 * machines lack. It goes through Robolectric's Bluetooth shadows: FreebeeManager's scan finds it
 * under its name and MAC, its GATT connection is accepted (or fails while out of range), and it
 * answers each frame of shared/PROTOCOL.md from its own state: a clock, the hands, the step goal, a
 * battery level, a firmware version, the user's profile, a record per day seeded by the caller,
 * the alerts received.
 * Its events are posted to the main looper, so tests drive it by idling that looper.
 */
package com.lanralio.apps.spectre.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.lanralio.apps.spectre.managers.FreebeeManager;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StandInWatch {
    private static final int NONE = 0xFFFF;

    private final String mac;
    private final ScanResult scanResult;
    private final BluetoothGattService service =
            new BluetoothGattService(FreebeeManager.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic reply = new BluetoothGattCharacteristic(
            FreebeeManager.REPLY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    private final Handler main = new Handler(Looper.getMainLooper());

    private boolean inRange;
    /** The watch's clock runs with the phone's, this many ms apart; it starts at 2000-01-01. */
    private long clockOffset;
    private boolean handsStopped;
    private String handsTime;
    private String phoneTimeSent;
    private int stepGoal;
    private int battery = 80;
    private String version = "SpectreX-V05A";
    /** month * 100 + day -> steps, calories, sleep, awakened, run time, run distance */
    private final Map<Integer, int[]> days = new HashMap<>();
    private final List<String> alerts = new ArrayList<>();
    private boolean sgcodeReceived;
    /** "height weight age" of the last 63 0A frame; null before one. */
    private String profile;

    private StandInWatch(String name, String mac) {
        this.mac = mac;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        scanResult = new ScanResult(device, null, -60, 0);
        service.addCharacteristic(new BluetoothGattCharacteristic(FreebeeManager.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        reply.addDescriptor(new BluetoothGattDescriptor(FreebeeManager.CCC_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(reply);
        Calendar start = Calendar.getInstance();
        start.set(2000, Calendar.JANUARY, 1, 0, 0, 0);
        setClock(start);
    }

    /** Enables the adapter and puts a watch with this name and MAC in range. */
    public static StandInWatch install(String name, String mac) {
        StandInWatch watch = new StandInWatch(name, mac);
        watch.setInRange(true);
        return watch;
    }

    /** Out of range, scans miss it and connection attempts fail with a disconnect. */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
        ShadowBluetoothLeScanner scanner =
                shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        if (inRange) {
            scanner.addScanResult(scanResult);
        } else {
            // The shadow keeps added results for every later scan: take ours out.
            ReflectionHelpers.<Set<?>>getField(scanner, "scanResults").remove(scanResult);
        }
    }

    public void setBattery(int percent) { battery = percent; }

    public void setVersion(String version) { this.version = version; }

    public void seedDay(int month, int day, int steps, int calories, int sleep, int awakened,
                        int runTime, int runDistance) {
        days.put(month * 100 + day, new int[]{steps, calories, sleep, awakened, runTime, runDistance});
    }

    public Calendar clock() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis() + clockOffset);
        return c;
    }

    /** "hh:mm:ss" the hands showed, as the last Z frame said; null before one. */
    public String handsTime() { return handsTime; }

    /** "hh:mm:ss" of the phone sent in the last Z frame; null before one. */
    public String phoneTimeSent() { return phoneTimeSent; }

    public boolean handsStopped() { return handsStopped; }

    public int stepGoal() { return stepGoal; }

    /** "call", "sms", "notification", in the order received. */
    public List<String> alerts() { return alerts; }

    public boolean sgcodeReceived() { return sgcodeReceived; }

    /** "height weight age" as the last profile frame gave them; null before one. */
    public String profile() { return profile; }

    private void setClock(Calendar time) {
        clockOffset = time.getTimeInMillis() - System.currentTimeMillis();
    }

    /** Called inside connectGatt: it sees the app's writes and posts the link's events. */
    private void onConnect(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                byte[] answer = answer(c.getValue());
                if (answer == null) return;
                main.post(() -> {
                    if (!shadow.isConnected()) return;
                    reply.setValue(answer);
                    app.onCharacteristicChanged(g, reply, answer);
                });
            }
        });
        if (!inRange) {
            main.post(() -> app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED));
            return;
        }
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(reply);
        main.post(() -> shadow.notifyConnection(mac));
    }

    private byte[] answer(byte[] f) {
        int cmd = f[0] & 0xFF;
        Calendar now = clock();
        switch (cmd) {
            case 0xA0:
                now.set(u16(f, 1), (f[3] & 0xFF) - 1, f[4], f[5], f[6], f[7]);
                now.set(Calendar.MILLISECOND, 0);
                setClock(now);
                return ack(f);
            case 'Z':
                String text = new String(f, StandardCharsets.US_ASCII);
                handsTime = text.substring(1, 9);
                phoneTimeSent = text.substring(10, 18);
                String[] hms = phoneTimeSent.split(":");
                now.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hms[0]));
                now.set(Calendar.MINUTE, Integer.parseInt(hms[1]));
                now.set(Calendar.SECOND, Integer.parseInt(hms[2]));
                setClock(now);
                handsStopped = false;
                return ack(f);
            case 0x6E:
                handsStopped = f[2] == (byte) 0xFF && f[3] == 0x70;
                return ack(f);
            case 0x73:
                // No reply: the watch goes to sleep.
                sgcodeReceived = "sg1234".equals(new String(f, StandardCharsets.US_ASCII));
                return null;
            case 0x65:
                stepGoal = u16(f, 2);
                return ack(f);
            case 0x63:
                profile = (f[3] & 0xFF) + " " + (f[4] & 0xFF) + " " + (f[7] & 0xFF);
                return ack(f);
            case 0x67:
                alerts.add("call");
                return ack(f);
            case 0x68:
                alerts.add("sms");
                return ack(f);
            case 0x6B:
                alerts.add("notification");
                return ack(f);
            case 0x42:
                return new byte[]{0x42, 0x02, 0x00, (byte) battery, 0x5A};
            case 0xBB:
                byte[] ascii = version.getBytes(StandardCharsets.US_ASCII);
                byte[] ver = new byte[ascii.length + 4];
                ver[0] = (byte) 0xBB;
                ver[1] = (byte) ascii.length;
                System.arraycopy(ascii, 0, ver, 2, ascii.length);
                ver[ver.length - 1] = 0x5A;
                return ver;
            case 0xD3:
            case 0xB0:
                int[] day = cmd == 0xD3 ? day(f[2], f[3]) : today(now);
                byte[] rec = frame(cmd, 15);
                put16(rec, 2, day[0]);
                put16(rec, 6, day[1]);
                put16(rec, 10, day[2]);
                put16(rec, 12, day[3]);
                return rec;
            case 0xD1:
            case 0xB1:
                int[] run = cmd == 0xD1 ? day(f[2], f[3]) : today(now);
                byte[] runRec = frame(cmd, 9);
                put16(runRec, 4, run[4]);
                put16(runRec, 6, run[5]);
                return runRec;
            case 0xC3:
                int[] sleep = today(now);
                byte[] awake = frame(cmd, 7);
                put16(awake, 2, sleep[2]);
                put16(awake, 4, sleep[3]);
                return awake;
            default:
                return null;
        }
    }

    /** The seeded record of that month and day; a day without one answers "none" (FFFF). */
    private int[] day(int month, int day) {
        int[] record = days.get(month * 100 + day);
        return record != null ? record : new int[]{NONE, NONE, NONE, NONE, NONE, NONE};
    }

    private int[] today(Calendar now) {
        return day(now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
    }

    private static byte[] ack(byte[] f) {
        return new byte[]{f[0], 0x00, 0x5A};
    }

    private static byte[] frame(int cmd, int length) {
        byte[] b = new byte[length];
        b[0] = (byte) cmd;
        b[1] = (byte) (length - 2);
        b[length - 1] = 0x5A;
        return b;
    }

    private static int u16(byte[] f, int i) {
        return (f[i] & 0xFF) << 8 | (f[i + 1] & 0xFF);
    }

    private static void put16(byte[] b, int i, int value) {
        b[i] = (byte) (value >> 8);
        b[i + 1] = (byte) value;
    }
}
