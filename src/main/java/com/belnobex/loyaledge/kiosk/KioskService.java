/*
 * Runs a check every two seconds on the main looper while kiosk mode is on. If the stored flag is
 * off, the service stops itself. If the app's process is not in the foreground, it starts the
 * activity whose class name LocalPersistence stored. The handler field also marks whether the loop
 * is running. START_STICKY asks the system to restart the service if it is killed.
 */
package com.belnobex.loyaledge.kiosk;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.belnobex.loyaledge.persistence.LocalPersistence;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * While kiosk mode is on, brings the current screen back whenever the app leaves the foreground.
 * Stops itself once kiosk mode is off.
 */
public class KioskService extends Service {

    private static final String TAG = "KioskService";
    /**
     * 2 seconds, which is 2,000 ms.
     */
    private static final long CHECK_INTERVAL = TimeUnit.SECONDS.toMillis(2);

    private Handler handler;

    private final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            if (!LocalPersistence.isKioskModeActive(KioskService.this)) {
                // Set to null so a later start command begins a fresh loop.
                handler = null;
                stopSelf();
                return;
            }

            if (!isInForeground()) {
                restoreCurrentActivity();
            }

            // Reposted only after both checks. The stop path returns before this line.
            handler.postDelayed(this, CHECK_INTERVAL);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only one check loop runs, however often the service is started.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
            handler.post(checkRunnable);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Removing the pending check ends the loop.
            handler.removeCallbacks(checkRunnable);
            handler = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind. The service is only started.
        return null;
    }

    private boolean isInForeground() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // The list can be null, and then the app counts as not in the foreground, so a restore is
        // attempted.
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (getPackageName().equals(process.processName)) {
                    // The first process named after the package decides. Only importance equal to
                    // IMPORTANCE_FOREGROUND counts.
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    private void restoreCurrentActivity() {
        String activityName = LocalPersistence.getCurrentActivityName(this);
        try {
            // An unknown class name is logged below, and the loop carries on.
            Intent intent = new Intent(this, Class.forName(activityName));
            // NEW_TASK is required when a service starts an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Could not find activity " + activityName, e);
        }
    }
}
