/*
 * Shows HelpFragment in a bare AppCompatActivity and walks its pager, reading each page's title
 * and which bottom controls are visible as one compact string. On the firmware and watches pages
 * the bottom button is clicked to check the activity it starts and the boolean extra that activity
 * carries. A second test checks the feedback button's toast when no mail app can take the intent.
 */
package com.lanralio.apps.spectre.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lanralio.apps.spectre.AppTestBase;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.activities.ConnectActivity;
import com.lanralio.apps.spectre.update.DfuActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class HelpFragmentTest extends AppTestBase {

    /**
     * Both set by showHelp and used by every helper below.
     */
    private AppCompatActivity activity;
    private HelpFragment help;

    /** The help screen as the side menu shows it. */
    private void showHelp() {
        activity = Robolectric.setupActivity(AppCompatActivity.class);
        help = new HelpFragment();
        help.mSlidingMenu = new SlidingMenu(activity);
        // Gives the sliding menu a menu view, so it can open when the watches page's button is
        // used, as asserted after that click.
        help.mSlidingMenu.setMenu(new View(activity));
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, help).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return help.getView().findViewById(id);
    }

    /** Title, the bottom button's text, then whether the disabled HELP button and the contact buttons show. */
    private String shownOn(int page) {
        ((ViewPager) view(R.id.viewpager)).setCurrentItem(page, false);
        shadowOf(Looper.getMainLooper()).idle();
        TextView bottom = (TextView) view(R.id.buttonBottom);
        // Fields are joined by | and a hidden control shows as -; for example "VERSION|-|help|-"
        // is the version page with only the disabled HELP button.
        return ((TextView) view(R.id.textViewTitle)).getText() + "|"
                + (bottom.getVisibility() == View.VISIBLE ? bottom.getText() : "-") + "|"
                + (view(R.id.buttonBottom2).getVisibility() == View.VISIBLE ? "help" : "-") + "|"
                + (view(R.id.relativeLayoutBottom).getVisibility() == View.VISIBLE ? "contact" : "-");
    }

    /** The activity the bottom button starts, with its boolean extra. */
    private String bottomButtonStarts(String extra) {
        // Reads the next started activity, which also removes it from the queue, so each call sees
        // only its own click.
        view(R.id.buttonBottom).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent().getClassName() + " " + intent.getBooleanExtra(extra, false);
    }

    @Test
    public void eachPageHasItsTitleTextAndBottomButtons() {
        // The stored watch version is what the version page's text begins with.
        prefs().edit().putString("watchversion", "SpectreX-V05A").commit();
        showHelp();
        assertEquals("CONTACT|-|-|contact", shownOn(0));
        assertEquals("VERSION|-|help|-", shownOn(1));
        TextView versionText = (TextView) help.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":1").getView().findViewById(R.id.textViewHelp);
        assertTrue(versionText.getText().toString().startsWith("Watch firmware: SpectreX-V05A"));
        assertEquals("FIRMWARE UPDATE|UPDATE|-|-", shownOn(2));
        assertEquals(DfuActivity.class.getName() + " true", bottomButtonStarts("fromHelp"));
        assertEquals("NOTIFICATIONS|-|help|-", shownOn(3));
        // The watches page's button starts ConnectActivity with fromHelp1 and also opens the side
        // menu.
        assertEquals("WATCHES|FIND MY WATCH|-|-", shownOn(4));
        assertEquals(ConnectActivity.class.getName() + " true", bottomButtonStarts("fromHelp1"));
        assertTrue(help.mSlidingMenu.isMenuShowing());
        assertEquals("TERMS|-|-|-", shownOn(5));
        // Going back to page 0 brings the contact controls back.
        assertEquals("CONTACT|-|-|contact", shownOn(0));
    }

    @Test
    public void feedbackWithNoMailAppShowsTheToast() {
        // With checkActivities on, starting an activity that nothing resolves throws, so the
        // fragment's no-mail toast path runs.
        shadowOf(app).checkActivities(true);
        showHelp();
        view(R.id.buttonFeedback).performClick();
        assertEquals(app.getString(R.string.cant_send_email), ShadowToast.getTextOfLatestToast());
    }
}
