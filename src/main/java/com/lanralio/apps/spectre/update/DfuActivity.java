package com.lanralio.apps.spectre.update;

import android.support.v7.app.AppCompatActivity;

// SKELETON
public class DfuActivity extends AppCompatActivity {
}
