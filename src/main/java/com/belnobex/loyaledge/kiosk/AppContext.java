/*
 * Sets up kiosk behaviour for the whole process when the application starts. It installs a Picasso
 * singleton that caches downloaded images in the public Downloads folder, and a lifecycle hook
 * that records each activity as it starts. It also registers a runtime receiver for screen-off
 * broadcasts and starts the kiosk service when persisted settings say kiosk mode is on. A single
 * wake lock is created on demand and shared with every caller of getWakeLock.
 */
package com.belnobex.loyaledge.kiosk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;

import com.belnobex.loyaledge.kiosk.receiver.OnScreenOffReceiver;
import com.belnobex.loyaledge.persistence.LocalPersistence;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.io.File;

public class AppContext extends Application {
    private OnScreenOffReceiver onScreenOffReceiver;
    private PowerManager.WakeLock wakeLock;
    private AppContext instance;

    @Override
    public void onCreate() {
        super.onCreate();

        // Set up image loader
        Picasso.Builder builder = new Picasso.Builder(this);
        // Images are cached in Downloads/kioskperks/program_images. mkdirs creates both levels and
        // its result is ignored, so an existing directory is fine.
        File dest = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "kioskperks");
        File path = new File(dest, "program_images");
        path.mkdirs();
        builder.downloader(new OkHttpDownloader(path));
        // This must run before any code asks Picasso for its default instance, because the library
        // refuses to replace a singleton once one exists.
        Picasso.setSingletonInstance(builder.build());

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // Stores the fully qualified class name each time any activity in the process
                // starts, so persistence holds the most recently started one.
                LocalPersistence.setCurrentActivityName(activity.getClass().getName(), AppContext.this);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // do nothing
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // do nothing
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // do nothing
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // do nothing
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                // do nothing
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // do nothing
            }
        });
        instance = this;

        // Screen off broadcasts are registered programmatically.
        registerKioskModeScreenOffReceiver();

        startKioskService();
    }

    /**
     * Register the screen off receiver programmatically.
     */
    private void registerKioskModeScreenOffReceiver() {
        // The platform delivers screen-off only to receivers registered at runtime, so this cannot
        // be left to a static declaration.
        final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        this.onScreenOffReceiver = new OnScreenOffReceiver();
        registerReceiver(this.onScreenOffReceiver, filter);
    }

    public PowerManager.WakeLock getWakeLock() {
        // The lock is created on the first call and reused after that. If the power service is
        // unavailable, this returns null and the next call tries again. The lock is returned
        // without being acquired.
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                // FULL_WAKE_LOCK keeps the screen at full brightness while held, and
                // ACQUIRE_CAUSES_WAKEUP turns the screen on at the moment of acquisition.
                wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "wakeup");
            }
        }
        return wakeLock;
    }

    private void startKioskService() {
        // The check reads the persisted kiosk flag. When the flag is off, no service is launched
        // here.
        if (LocalPersistence.isKioskModeActive(getApplicationContext())) {
            startService(new Intent(AppContext.this, KioskService.class));
        }
    }
}
