package com.lanralio.apps.spectre.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import com.lanralio.apps.spectre.AppTestBase;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 1: the launcher on a fresh install, the profile form, and on to pairing. */
public class FirstRunTest extends AppTestBase {

    private AccountActivity launchToAccount() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(AccountActivity.class, next).setup().get();
    }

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
    public void firstRunSavesProfileAndOpensPairing() {
        AccountActivity account = launchToAccount();
        fill(account, "181");

        long userId = prefs().getLong("USERID", 0);
        SQLiteDatabase db = new MyDBHelper(app).getReadableDatabase();
        Cursor c = db.rawQuery("select userName,units,height,weight,birth from spectre_user where _id=?",
                new String[]{userId + ""});
        assertTrue(c.moveToFirst());
        assertEquals("Ann|1|181|72|15/06/1990", c.getString(0) + "|" + c.getString(1) + "|"
                + c.getString(2) + "|" + c.getString(3) + "|" + c.getString(4));
        c.close();
        db.close();

        Intent connect = shadowOf(account).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), connect.getComponent().getClassName());
        assertTrue(connect.getBooleanExtra("fromRegister", false));
        assertEquals(userId, connect.getLongExtra("userId", 0));
        assertEquals(181, connect.getIntExtra("height", 0));
        assertEquals(72, connect.getIntExtra("weight", 0));
        assertEquals("15/06/1990", connect.getStringExtra("birthday"));
        assertTrue(account.isFinishing());
    }

    @Test
    public void emptyHeightSavesNothingAndSaysSo() {
        AccountActivity account = launchToAccount();
        fill(account, "");

        assertEquals(0, userRows());
        assertFalse(prefs().contains("USERID"));
        assertEquals(app.getString(R.string.account_not_saved), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(account).getNextStartedActivity());
        assertFalse(account.isFinishing());
    }
}
