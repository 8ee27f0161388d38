package com.lanralio.apps.spectre.activities;

import android.support.v7.app.AppCompatActivity;

// SKELETON
public class AccountActivity extends AppCompatActivity {
}
