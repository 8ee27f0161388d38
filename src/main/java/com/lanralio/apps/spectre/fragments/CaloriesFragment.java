package com.lanralio.apps.spectre.fragments;

/**
 * The calories page of the dashboard.
 */
public class CaloriesFragment extends RingPageFragment {
}
