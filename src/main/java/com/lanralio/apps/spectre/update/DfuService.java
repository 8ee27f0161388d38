package com.lanralio.apps.spectre.update;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The library's update service. Its notification opens DfuActivity; isDebug() keeps the
 * library's default, false.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return DfuActivity.class;
    }
}
