package com.lanralio.apps.spectre.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

// SKELETON
public class HelpPageAdapter extends FragmentPagerAdapter {
    public HelpPageAdapter(FragmentManager fm) { super(fm); }
    @Override public Fragment getItem(int i) { return null; }
    @Override public int getCount() { return 6; }
}
