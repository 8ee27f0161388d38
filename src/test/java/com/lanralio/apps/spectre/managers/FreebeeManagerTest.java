/*
 * Checks FreebeeManager's static hex helpers on frames shaped as its callers build them. It then
 * checks that retrieveDevice with an empty address reports noDevice to the registered callback
 * before it returns, since the assertion follows with no wait.
 */
package com.lanralio.apps.spectre.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;

import com.lanralio.apps.spectre.AppTestBase;

import org.junit.Test;

/** The frame helpers as the callers use them, and a stored MAC that is empty. */
public class FreebeeManagerTest extends AppTestBase {

    @Test
    public void framesAreReadAndWrittenAsTheCallersDo() {
        // ActivityFragment writes the battery request with dashes, others lower-case hex
        assertArrayEquals(new byte[]{0x42, 0x01, 0x5A}, FreebeeManager.hexStringToByteArray("42-01-5A"));
        // One string may mix lower- and upper-case hex digits.
        assertArrayEquals(new byte[]{0x65, 0x04, 0x27, 0x10, (byte) 0xA0, 0x5A},
                FreebeeManager.hexStringToByteArray("65042710a05A"));
        byte[] record = FreebeeManager.hexStringToByteArray("D30D2710000000C8000001E0003C5A");
        // Formatting gives upper-case hex with no separators, so the round trip matches the input.
        assertEquals("D30D2710000000C8000001E0003C5A", FreebeeManager.byteArrayToHexString(record));
        // The offsets count hex digits, not bytes: digits 4 to 8 are 2710, which is 10000, and
        // digits 24 to 28 are 003C, which is 60.
        assertEquals(10000, FreebeeManager.byteArrayToInt(record, 4, 8));
        assertEquals(200, FreebeeManager.byteArrayToInt(record, 12, 16));
        assertEquals(480, FreebeeManager.byteArrayToInt(record, 20, 24));
        assertEquals(60, FreebeeManager.byteArrayToInt(record, 24, 28));

        // A one-element array, so the anonymous callback can set a flag the test can read.
        final boolean[] noDevice = {false};
        FreebeeManager manager = FreebeeManager.getInstance(app);
        manager.setCallback(new FreebeeManager.FreebeeManagerCallback() {
            public void getDevice(BluetoothDevice device) {}
            public void deviceReady() {}
            public void noDevice() { noDevice[0] = true; }
            public void readApi(int apiCode, byte[] data) {}
        });
        manager.retrieveDevice("");
        assertTrue(noDevice[0]);
    }
}
