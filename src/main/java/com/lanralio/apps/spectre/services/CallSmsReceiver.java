package com.lanralio.apps.spectre.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

/**
 * Hands a ringing call and an incoming SMS to BLENotificationService, which sends them to the
 * watch.
 */
public class CallSmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Starts the forwarding service on demand if it has not had a start command yet.
        if(!BLENotificationService.isStart){
            context.startService(new Intent(context, BLENotificationService.class));
        }

        // the service may not have been created yet
        if (BLENotificationService.bLENotificationService == null) {
            return;
        }

        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
                BLENotificationService.bLENotificationService.receiveCall();
            }
        } else if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            BLENotificationService.bLENotificationService.receiveSMS();
        }
    }
}
