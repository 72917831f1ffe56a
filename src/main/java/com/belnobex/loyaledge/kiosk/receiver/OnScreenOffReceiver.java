package com.belnobex.loyaledge.kiosk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.belnobex.loyaledge.kiosk.AppContext;
import com.belnobex.loyaledge.persistence.LocalPersistence;

/**
 * Turns the screen back on when it goes off in kiosk mode. The wake lock wakes the screen as it is
 * acquired, so it is released right away.
 */
public class OnScreenOffReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) && LocalPersistence.isKioskModeActive(context)) {
            PowerManager.WakeLock wakeLock = ((AppContext) context.getApplicationContext()).getWakeLock();
            if (wakeLock != null) {
                wakeLock.acquire();
                wakeLock.release();
            }
        }
    }
}
