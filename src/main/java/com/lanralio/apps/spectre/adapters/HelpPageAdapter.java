/*
 * Gives the help pager a new HelpPageFragment for each position, built from the string id at that
 * position in TEXTS.
 */
package com.lanralio.apps.spectre.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.fragments.HelpPageFragment;

/**
 * The help pages in HelpFragment's order: 0 contact, 1 version, 2 firmware update,
 * 3 notifications, 4 watches, 5 terms.
 */
public class HelpPageAdapter extends FragmentPagerAdapter {

    /**
     * The order of this array is the page order, and its length is the page count, so adding a
     * text here adds a page.
     */
    private static final int[] TEXTS = {R.string.help_text_contact, R.string.help_text_version,
            R.string.help_text_firmware_update, R.string.help_text_notifications,
            R.string.help_text_watches, R.string.help_text_terms};

    public HelpPageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return HelpPageFragment.newInstance(TEXTS[position]);
    }

    @Override
    public int getCount() {
        return TEXTS.length;
    }
}
