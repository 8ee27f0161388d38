package com.lanralio.apps.spectre.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.lanralio.apps.spectre.fragments.CaloriesFragment;
import com.lanralio.apps.spectre.fragments.RingPageFragment;
import com.lanralio.apps.spectre.fragments.RunFragment;
import com.lanralio.apps.spectre.fragments.SleepFragment;
import com.lanralio.apps.spectre.fragments.StepFragment;

/**
 * The dashboard pages in ActivityFragment's order: 0 step, 1 run, 2 calories, 3 sleep.
 */
public class ActivityPageAdapter extends FragmentPagerAdapter {

    private final RingPageFragment[] pages = {new StepFragment(), new RunFragment(), new CaloriesFragment(), new SleepFragment()};

    public ActivityPageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return pages[position];
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        RingPageFragment page = (RingPageFragment) super.instantiateItem(container, position);
        // A page the fragment manager already holds (restored after a configuration change) is
        // shown instead of ours: it takes our values and the getters return it from now on.
        if (page != pages[position]) {
            page.keepValuesOf(pages[position]);
            pages[position] = page;
        }
        return page;
    }

    public Fragment getStepFragment() {
        return pages[0];
    }

    public Fragment getRunFragment() {
        return pages[1];
    }

    public Fragment getCaloriesFragment() {
        return pages[2];
    }

    public Fragment getSleepFragment() {
        return pages[3];
    }
}
