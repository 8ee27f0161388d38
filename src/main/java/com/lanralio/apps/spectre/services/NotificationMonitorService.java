/*
 * Passes posted notifications from chosen messaging and mail apps to BLENotificationService, which
 * forwards them to the watch. The system calls onNotificationPosted on each posted notification.
 * It starts the BLE service if it is not polling, then matches the package name against the
 * constants below and checks that app's on/off switch in the "SPECTRE" preferences. A match only
 * sets one of the service's static pending flags through its running instance. The service's timer
 * task later reads those flags and sends the alerts.
 */
package com.lanralio.apps.spectre.services;

import android.content.Intent;
import android.content.SharedPreferences;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.lanralio.apps.spectre.R;

public class NotificationMonitorService extends NotificationListenerService {
    // package names of the watched apps
    static final String GEMAILPKGNAME = "com.google.android.gm";
    static final String EMAILPKGNAME = "com.android.email";
    static final String LINEPKGNAME = "jp.naver.line.android";
    static final String WECHATPKGNAME = "com.tencent.mm";
    static final String SKYPEPKGNAME = "com.skype.raider";
    static final String FACEBOOKPKGNAME = "com.facebook.katana";
    static final String FACEBOOKMSGPKGNAME = "com.facebook.orca";
    static final String WHATSAPPPKGNAME = "com.whatsapp";
    static final String INSTAGRAMPKGNAME = "com.instagram.android";

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {


        Log.i("SevenNLS", "Notification posted " + sbn.getPackageName());

        // isStart is set in the service's onStartCommand and cleared in its onDestroy, so a start
        // request goes out only when no polling is running.
        if(!BLENotificationService.isStart){
            startService(new Intent(this, BLENotificationService.class));
        }

        // the service may not have been created yet
        if (BLENotificationService.bLENotificationService == null) {
            return;
        }

        // Package names are compared one by one and the first match wins; a package not listed
        // here sets no flag. Each branch reads that app's own switch, keyed by a string resource,
        // and defaults to false, so an app the user never turned on sends nothing.
        if (sbn.getPackageName().equals(LINEPKGNAME)) {
            SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            boolean status = settings.getBoolean(getString(R.string.notification_line), false);
            if(status) {
                // Sets a flag only; the service's timer task, ticking every 7 seconds, sends it on
                // a later tick.
                BLENotificationService.bLENotificationService.receiveNotification();
            }
        }else if(sbn.getPackageName().equals(EMAILPKGNAME) || sbn.getPackageName().equals(GEMAILPKGNAME)){
            SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            boolean status = settings.getBoolean(getString(R.string.notification_gmail), false);
            if(status) {
                BLENotificationService.bLENotificationService.receiveSMS();
            }
        }else if(sbn.getPackageName().equals(WECHATPKGNAME)){
            SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            boolean status = settings.getBoolean(getString(R.string.notification_wechat), false);
            if(status) {
                BLENotificationService.bLENotificationService.receiveNotification();
            }
        }else if(sbn.getPackageName().equals(SKYPEPKGNAME)){
            SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            boolean status = settings.getBoolean(getString(R.string.notification_skype), false);
            if(status) {
                BLENotificationService.bLENotificationService.receiveNotification();

            }
        }else if(sbn.getPackageName().equals(FACEBOOKPKGNAME) || sbn.getPackageName().equals(FACEBOOKMSGPKGNAME)){
            SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            boolean status = settings.getBoolean(getString(R.string.notification_facebook), false);
            if(status) {
                BLENotificationService.bLENotificationService.receiveNotification();
            }
        }else if(sbn.getPackageName().equals(WHATSAPPPKGNAME)){
            SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            boolean status = settings.getBoolean(getString(R.string.notification_whatsapp), false);
            if(status) {
                BLENotificationService.bLENotificationService.receiveNotification();
            }
        }
    }

    /**
     * Only logged; a flag already raised for the removed notification stays raised.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Log.i("SevenNLS","Notification removed");
    }

}
