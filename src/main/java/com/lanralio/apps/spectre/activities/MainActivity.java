package com.lanralio.apps.spectre.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.fragments.ActivityFragment;
import com.lanralio.apps.spectre.fragments.HelpFragment;
import com.lanralio.apps.spectre.fragments.MenuFragment;

import org.greenrobot.eventbus.EventBus;

/**
 * The launcher. Without a paired watch (ISREGISTER) it hands over to AccountActivity for the
 * first-run profile; otherwise it holds the side menu and the dashboard or help content.
 */
public class MainActivity extends AppCompatActivity implements MenuFragment.MenuFragmentCallback {

    /**
     * Posted on every resume; ActivityFragment takes today's date again.
     */
    public static class ResumeEvent {}

    SlidingMenu mSlidingMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The menu and the dashboard read the user and device rows, which exist only after pairing.
        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        // The launch mark: after a firmware update SyncTimeActivity returns here through it.
        settings.edit().putInt("fromLuanchFlag", 1).commit();
        if (!settings.getBoolean("ISREGISTER", false)) {
            startActivity(new Intent(this, AccountActivity.class));
            finish();
            return;
        }

        mSlidingMenu = new SlidingMenu(this);
        FrameLayout menuFrame = new FrameLayout(this);
        menuFrame.setId(R.id.menu_frame);
        mSlidingMenu.setMenu(menuFrame);
        FrameLayout contentFrame = new FrameLayout(this);
        contentFrame.setId(R.id.content_frame);
        mSlidingMenu.setContent(contentFrame);
        mSlidingMenu.showContent();
        setContentView(mSlidingMenu);

        MenuFragment menuFragment = new MenuFragment();
        menuFragment.mSlidingMenu = mSlidingMenu;
        menuFragment.setCallback(this);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.menu_frame, menuFragment)
                .commit();
        clickMenu(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().post(new ResumeEvent());
    }

    /**
     * 0 shows the dashboard, 4 the help pages, in the content frame.
     */
    @Override
    public void clickMenu(int n) {
        // A dashboard already showing is kept: the menu's ShowActivityEvent syncs it. Otherwise a
        // fresh fragment: a dashboard that was removed has lost the child fragment manager its
        // pages are kept in.
        if (n != 4 && getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ActivityFragment) {
            return;
        }
        Fragment fragment;
        if (n == 4) {
            HelpFragment helpFragment = new HelpFragment();
            helpFragment.mSlidingMenu = mSlidingMenu;
            fragment = helpFragment;
        } else {
            ActivityFragment activityFragment = new ActivityFragment();
            activityFragment.mSlidingMenu = mSlidingMenu;
            fragment = activityFragment;
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commit();
    }
}
