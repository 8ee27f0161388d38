/*
 * Loads the profile row named by the USERID preference into the form when the screen is built, and
 * on save checks the numbers and the date, then updates that row or inserts a new one. onCreate
 * must run first, because the userId it sets decides between update and insert in the save
 * listener. After saving, the screen closes, first opening ConnectActivity with the saved values
 * while no watch is registered.
 */
package com.lanralio.apps.spectre.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Toast;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * The user's profile: name, units ("0" km, "1" mile), height (cm), weight (kg) and birthday
 * (dd/MM/yyyy) in the spectre_user row of USERID. On first run (ISREGISTER not set) the saved
 * profile goes on to ConnectActivity to pair a watch.
 */
public class AccountActivity extends AppCompatActivity {

    EditText editTextName;
    EditText editTextHeight;
    EditText editTextWeight;
    EditText editTextBirthday;
    RadioButton radioButtonMile;
    ImageButton backButton;
    Button saveButton;
    /**
     * The _id of the profile row, or 0 while none exists (AUTOINCREMENT ids start at 1).
     */
    long userId = 0;

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    /**
     * All parsing comes before any database work, so one bad field leaves the stored row
     * untouched: a height of "17x" or a birthday of "31-12-1990" ends at the toast.
     */
    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int height;
            int weight;
            String birthday = editTextBirthday.getText().toString().trim();
            try {
                // Integer.parseInt also throws on empty text, so a blank height or weight stops
                // the save too.
                height = Integer.parseInt(editTextHeight.getText().toString().trim());
                weight = Integer.parseInt(editTextWeight.getText().toString().trim());
                // The parsed date is thrown away; this only checks the text against dd/MM/yyyy,
                // and the trimmed text as typed is what gets stored.
                new SimpleDateFormat("dd/MM/yyyy").parse(birthday);
            } catch (NumberFormatException | ParseException e) {
                Toast.makeText(AccountActivity.this, R.string.account_not_saved, Toast.LENGTH_SHORT).show();
                return;
            }

            ContentValues values = new ContentValues();
            values.put("userName", editTextName.getText().toString().trim());
            values.put("units", radioButtonMile.isChecked() ? "1" : "0");
            // Numbers go into the row as text, e.g. 175 as "175", which onCreate reads back with
            // getString straight into the fields.
            values.put("height", height + "");
            values.put("weight", weight + "");
            values.put("birth", birthday);
            MyDBHelper dbhelper = new MyDBHelper(AccountActivity.this);
            SQLiteDatabase db = dbhelper.getWritableDatabase();
            SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            // userId is non-zero only when onCreate found the row, so a first save inserts and
            // every later save updates that same row.
            if (userId != 0) {
                db.update("spectre_user", values, "_id=?", new String[]{userId + ""});
            } else {
                userId = db.insert("spectre_user", null, values);
                // commit writes the new id before the screen finishes, so the next time this
                // screen or another reads USERID it finds this row.
                settings.edit().putLong("USERID", userId).commit();
            }
            db.close();
            dbhelper.close();

            // First run: the extras are the ones ConnectActivity reads to register the watch and
            // send the personal data.
            if (!settings.getBoolean("ISREGISTER", false)) {
                Intent intent = new Intent(AccountActivity.this, ConnectActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("fromRegister", true);
                bundle.putLong("userId", userId);
                bundle.putInt("height", height);
                bundle.putInt("weight", weight);
                bundle.putString("birthday", birthday);
                intent.putExtras(bundle);
                startActivity(intent);
            }
            // The screen closes in both cases; on first run ConnectActivity has already been
            // started on top.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        editTextName = (EditText) findViewById(R.id.editTextName);
        editTextHeight = (EditText) findViewById(R.id.editTextHeight);
        editTextWeight = (EditText) findViewById(R.id.editTextWeight);
        editTextBirthday = (EditText) findViewById(R.id.editTextBirthday);
        radioButtonMile = (RadioButton) findViewById(R.id.radioButtonMile);
        backButton = (ImageButton) findViewById(R.id.imageButtonBack);
        backButton.setOnClickListener(backClickListener);
        saveButton = (Button) findViewById(R.id.buttonSave);
        saveButton.setOnClickListener(saveClickListener);

        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        // The stored USERID defaults to 0, which matches no AUTOINCREMENT row, so a fresh install
        // shows an empty form and keeps userId at 0.
        Cursor cursor = db.rawQuery("select _id,userName,units,height,weight,birth from spectre_user where _id =?",
                new String[]{settings.getLong("USERID", 0) + ""});
        if (cursor.moveToFirst()) {
            userId = cursor.getLong(0);
            editTextName.setText(cursor.getString(1));
            // Any stored value other than "1", null included, leaves the mile button unchecked.
            radioButtonMile.setChecked("1".equals(cursor.getString(2)));
            editTextHeight.setText(cursor.getString(3));
            editTextWeight.setText(cursor.getString(4));
            editTextBirthday.setText(cursor.getString(5));
        }
        cursor.close();
        db.close();
        dbhelper.close();
    }
}
