package com.lanralio.apps.spectre.fragments;

import android.support.v4.app.Fragment;

// SKELETON
public class CaloriesFragment extends Fragment {
    public void setRingView(float fraction) {}
    public void setValue(String value) {}
}
