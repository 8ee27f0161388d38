package com.lanralio.apps.spectre.activities;

import android.support.v7.app.AppCompatActivity;

// SKELETON
public class MainActivity extends AppCompatActivity {
    public static class ResumeEvent {}
}
