package com.lanralio.apps.spectre.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

// SKELETON
public class ActivityPageAdapter extends FragmentPagerAdapter {
    public ActivityPageAdapter(FragmentManager fm) { super(fm); }
    @Override public Fragment getItem(int i) { return null; }
    @Override public int getCount() { return 4; }
    public Fragment getStepFragment() { return null; }
    public Fragment getRunFragment() { return null; }
    public Fragment getCaloriesFragment() { return null; }
    public Fragment getSleepFragment() { return null; }
}
