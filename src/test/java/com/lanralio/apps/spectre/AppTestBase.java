package com.lanralio.apps.spectre;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.services.BLENotificationService;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Common ground of the app's tests: a fresh install each test (the app's singletons and static
 * flags reset, the permissions the screens ask for granted) and a way to let the app's own
 * threads and timers run while the main looper is idled.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;

    @Before
    public void freshInstall() throws Exception {
        app = RuntimeEnvironment.getApplication();
        setStatic(EventBus.class, "defaultInstance", null);
        setStatic(FreebeeManager.class, "instance", null);
        BLENotificationService.bLENotificationService = null;
        BLENotificationService.isStart = false;
        BLENotificationService.haveCall = false;
        BLENotificationService.haveSMS = false;
        BLENotificationService.haveSNS = false;
        BLENotificationService.isFront = false;
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECEIVE_SMS);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
    }

    /** Idles the main looper until the condition holds; fails after timeoutMs of real time. */
    protected void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Idles the main looper until the given System.currentTimeMillis(), while timers run. */
    protected void idleUntil(long time) {
        waitFor("the time", time - System.currentTimeMillis() + 1000, () -> System.currentTimeMillis() >= time);
    }

    /**
     * A registered install as the first-run flow leaves it: a spectre_user row linked to a
     * spectre_device row for the watch, and USERID, ISREGISTER, watchMacSp stored. Returns the
     * user's _id.
     */
    protected long registerUser(String name, String units, String mac, String watchName) {
        SQLiteDatabase db = new MyDBHelper(app).getWritableDatabase();
        ContentValues user = new ContentValues();
        user.put("userName", name);
        user.put("units", units);
        user.put("height", "170");
        user.put("weight", "60");
        user.put("birth", "01/01/1990");
        long userId = db.insert("spectre_user", null, user);
        ContentValues device = new ContentValues();
        device.put("deviceMac", mac);
        device.put("deviceName", watchName);
        device.put("deviceUserId", userId + "");
        long deviceId = db.insert("spectre_device", null, device);
        ContentValues link = new ContentValues();
        link.put("userDeviceId", deviceId + "");
        db.update("spectre_user", link, "_id=?", new String[]{userId + ""});
        db.close();
        prefs().edit().putLong("USERID", userId).putBoolean("ISREGISTER", true)
                .putString("watchMacSp", mac).commit();
        return userId;
    }
}
