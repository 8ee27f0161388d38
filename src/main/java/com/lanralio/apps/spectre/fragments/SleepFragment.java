package com.lanralio.apps.spectre.fragments;

/**
 * The sleep page of the dashboard.
 */
public class SleepFragment extends RingPageFragment {
}
