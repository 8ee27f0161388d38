package com.lanralio.apps.spectre.fragments;

/**
 * The run page of the dashboard.
 */
public class RunFragment extends RingPageFragment {
}
