package com.lanralio.apps.spectre.fragments;

/**
 * The step page of the dashboard.
 */
public class StepFragment extends RingPageFragment {
}
